// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

public final class TimeZoneKey
{
    private final String id;

    private TimeZoneKey(String id)
    {
        this.id = id;
    }

    public static TimeZoneKey getTimeZoneKey(String id)
    {
        return new TimeZoneKey(id);
    }

    public String getId()
    {
        return id;
    }
}
