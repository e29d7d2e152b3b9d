// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Set;

public interface Connector
{
    ConnectorTransactionHandle beginTransaction(boolean readOnly);

    ConnectorMetadata getMetadata(ConnectorTransactionHandle transactionHandle);

    ConnectorSplitManager getSplitManager();

    ConnectorPageSourceProvider getPageSourceProvider();

    default ConnectorPageSinkProvider getPageSinkProvider()
    {
        throw new UnsupportedOperationException();
    }

    default Set<SystemTable> getSystemTables()
    {
        return Set.of();
    }

    default List<PropertyMetadata<?>> getSessionProperties()
    {
        return List.of();
    }

    default ConnectorPlanOptimizerProvider getConnectorPlanOptimizerProvider()
    {
        throw new UnsupportedOperationException();
    }

    void shutdown();
}
