// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi;

public final class ErrorCode
{
    private final int code;
    private final String name;

    public ErrorCode(int code, String name)
    {
        this.code = code;
        this.name = name;
    }

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name + ":" + code;
    }
}
