// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

public interface ConnectorHandleResolver
{
    Class<? extends ConnectorTableHandle> getTableHandleClass();

    Class<? extends ColumnHandle> getColumnHandleClass();

    Class<? extends ConnectorSplit> getSplitClass();

    Class<? extends ConnectorTransactionHandle> getTransactionHandleClass();

    default Class<? extends ConnectorInsertTableHandle> getInsertTableHandleClass()
    {
        throw new UnsupportedOperationException();
    }

    default Class<? extends ConnectorUpdateTableHandle> getUpdateTableHandleClass()
    {
        throw new UnsupportedOperationException();
    }
}
