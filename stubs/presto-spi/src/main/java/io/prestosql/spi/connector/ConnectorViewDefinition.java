// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.type.TypeSignature;

import java.util.List;
import java.util.Optional;

public class ConnectorViewDefinition
{
    private final String originalSql;
    private final List<ViewColumn> columns;

    /**
     * Catalog, schema, comment, owner and runAsInvoker are ignored in this stub, whereas the SPI's
     * class keeps and returns each.
     */
    public ConnectorViewDefinition(String originalSql, Optional<String> catalog, Optional<String> schema, List<ViewColumn> columns, Optional<String> comment, Optional<String> owner, boolean runAsInvoker)
    {
        this.originalSql = originalSql;
        this.columns = List.copyOf(columns);
    }

    public String getOriginalSql()
    {
        return originalSql;
    }

    public List<ViewColumn> getColumns()
    {
        return columns;
    }

    public static final class ViewColumn
    {
        private final String name;
        private final TypeSignature type;

        public ViewColumn(String name, TypeSignature type, String comment)
        {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString()
        {
            return name + " " + type;
        }
    }
}
