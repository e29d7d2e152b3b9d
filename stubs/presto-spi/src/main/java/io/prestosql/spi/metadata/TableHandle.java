// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.metadata;

import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTransactionHandle;

public final class TableHandle
{
    private final String catalogName;
    private final ConnectorTableHandle connectorHandle;
    private final ConnectorTransactionHandle transaction;

    /**
     * Nulls are accepted here; the SPI throws on each.
     */
    public TableHandle(String catalogName, ConnectorTableHandle connectorHandle, ConnectorTransactionHandle transaction)
    {
        this.catalogName = catalogName;
        this.connectorHandle = connectorHandle;
        this.transaction = transaction;
    }

    public String getCatalogName()
    {
        return catalogName;
    }

    public ConnectorTableHandle getConnectorHandle()
    {
        return connectorHandle;
    }

    public ConnectorTransactionHandle getTransaction()
    {
        return transaction;
    }
}
