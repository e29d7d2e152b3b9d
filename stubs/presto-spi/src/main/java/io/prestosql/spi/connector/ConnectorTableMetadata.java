// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import java.util.List;

public class ConnectorTableMetadata
{
    private final SchemaTableName table;
    private final List<ColumnMetadata> columns;

    /**
     * A null table is accepted here; the SPI throws.
     */
    public ConnectorTableMetadata(SchemaTableName table, List<ColumnMetadata> columns)
    {
        this.table = table;
        this.columns = List.copyOf(columns);
    }

    public SchemaTableName getTable()
    {
        return table;
    }

    public List<ColumnMetadata> getColumns()
    {
        return columns;
    }
}
