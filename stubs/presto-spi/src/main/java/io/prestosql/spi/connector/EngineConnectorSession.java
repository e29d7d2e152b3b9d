// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.type.TimeZoneKey;

/**
 * The engine's session of a query, in a time zone.
 */
public class EngineConnectorSession
        implements ConnectorSession
{
    private final TimeZoneKey timeZoneKey;
    private final boolean legacyTimestamp;

    public EngineConnectorSession(String zoneId, boolean legacyTimestamp)
    {
        this.timeZoneKey = TimeZoneKey.getTimeZoneKey(zoneId);
        this.legacyTimestamp = legacyTimestamp;
    }

    @Override
    public TimeZoneKey getTimeZoneKey()
    {
        return timeZoneKey;
    }

    @Override
    public boolean isLegacyTimestamp()
    {
        return legacyTimestamp;
    }
}
