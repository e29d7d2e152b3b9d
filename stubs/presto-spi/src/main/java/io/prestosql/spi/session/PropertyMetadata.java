// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.session;

public final class PropertyMetadata<T>
{
    private final String name;

    /**
     * Holds only a name, unlike the SPI class, which also carries type and default.
     */
    public PropertyMetadata(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
