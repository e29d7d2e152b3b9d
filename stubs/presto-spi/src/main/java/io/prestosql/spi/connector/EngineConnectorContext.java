// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.function.BuiltInFunctionHandle;
import io.prestosql.spi.function.StandardFunctionResolution;
import io.prestosql.spi.type.EngineTypeManager;
import io.prestosql.spi.type.TypeManager;

import java.util.Set;

/**
 * What the engine hands to a connector factory: its types, and its resolution of the comparison operators.
 */
public class EngineConnectorContext
        implements ConnectorContext
{
    private static final Set<String> COMPARISON_OPERATORS = Set.of("=", "<>", "<", "<=", ">", ">=");

    @Override
    public TypeManager getTypeManager()
    {
        return new EngineTypeManager();
    }

    @Override
    public StandardFunctionResolution getStandardFunctionResolution()
    {
        return handle -> handle instanceof BuiltInFunctionHandle && COMPARISON_OPERATORS.contains(((BuiltInFunctionHandle) handle).getName());
    }
}
