// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import java.util.Map;

public interface ConnectorFactory
{
    String getName();

    ConnectorHandleResolver getHandleResolver();

    Connector create(String catalogName, Map<String, String> config, ConnectorContext context);
}
