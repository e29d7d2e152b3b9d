// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import java.util.Objects;

public final class CatalogSchemaName
{
    public static final CatalogSchemaName DEFAULT_NAMESPACE = new CatalogSchemaName("presto", "default");

    private final String catalogName;
    private final String schemaName;

    public CatalogSchemaName(String catalogName, String schemaName)
    {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CatalogSchemaName && catalogName.equals(((CatalogSchemaName) o).catalogName) && schemaName.equals(((CatalogSchemaName) o).schemaName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(catalogName, schemaName);
    }

    @Override
    public String toString()
    {
        return catalogName + "." + schemaName;
    }
}
