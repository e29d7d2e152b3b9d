// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.function;

import io.prestosql.spi.connector.CatalogSchemaName;

/**
 * The engine's handle of one of its own functions, such as "sum" or the operator "=".
 */
public class BuiltInFunctionHandle
        implements FunctionHandle
{
    private final String name;

    public BuiltInFunctionHandle(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public CatalogSchemaName getFunctionNamespace()
    {
        return CatalogSchemaName.DEFAULT_NAMESPACE;
    }
}
