// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

public interface ConnectorSplitManager
{
    ConnectorSplitSource getSplits(ConnectorTransactionHandle transactionHandle, ConnectorSession session, ConnectorTableHandle table, SplitSchedulingStrategy splitSchedulingStrategy);

    enum SplitSchedulingStrategy
    {
        UNGROUPED_SCHEDULING
    }
}
