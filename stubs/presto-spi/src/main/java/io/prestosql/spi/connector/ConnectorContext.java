// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.function.StandardFunctionResolution;
import io.prestosql.spi.type.TypeManager;

public interface ConnectorContext
{
    TypeManager getTypeManager();

    StandardFunctionResolution getStandardFunctionResolution();
}
