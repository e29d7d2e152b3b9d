/*
 * Gathers the connector's metadata, split manager and page source provider, and hands the same
 * instances out on every request. Shutdown is tied to the lifecycle manager. Every transaction
 * gets the one shared transaction handle, so no per-transaction state exists and one metadata
 * object serves all transactions at once.
 */
package io.prestosql.elasticsearch;

import io.airlift.bootstrap.LifeCycleManager;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorMetadata;
import io.prestosql.spi.connector.ConnectorPageSourceProvider;
import io.prestosql.spi.connector.ConnectorSplitManager;
import io.prestosql.spi.connector.ConnectorTransactionHandle;

import java.util.Objects;

public class ElasticsearchConnector
        implements Connector
{
    private final LifeCycleManager lifeCycleManager;
    private final ElasticsearchMetadata metadata;
    private final ElasticsearchSplitManager splitManager;
    private final ElasticsearchPageSourceProvider pageSourceProvider;

    public ElasticsearchConnector(
            LifeCycleManager lifeCycleManager,
            ElasticsearchMetadata metadata,
            ElasticsearchSplitManager splitManager,
            ElasticsearchPageSourceProvider pageSourceProvider)
    {
        // Each dependency is checked up front, so a wiring mistake fails when the connector is
        // built and not on the first query.
        this.lifeCycleManager = Objects.requireNonNull(lifeCycleManager, "lifeCycleManager is null");
        this.metadata = Objects.requireNonNull(metadata, "metadata is null");
        this.splitManager = Objects.requireNonNull(splitManager, "splitManager is null");
        this.pageSourceProvider = Objects.requireNonNull(pageSourceProvider, "pageSourceProvider is null");
    }

    @Override
    public ConnectorTransactionHandle beginTransaction(boolean readOnly)
    {
        // The readOnly flag is ignored; read-only and writing transactions receive the same
        // constant.
        return ElasticsearchTransactionHandle.INSTANCE;
    }

    @Override
    public ConnectorMetadata getMetadata(ConnectorTransactionHandle transactionHandle)
    {
        return metadata;
    }

    @Override
    public ConnectorSplitManager getSplitManager()
    {
        return splitManager;
    }

    @Override
    public ConnectorPageSourceProvider getPageSourceProvider()
    {
        return pageSourceProvider;
    }

    @Override
    public void shutdown()
    {
        // Stopping the lifecycle manager runs the shutdown hooks of the objects it manages; the
        // connector holds nothing else to release.
        lifeCycleManager.stop();
    }
}
