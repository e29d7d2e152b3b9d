/*
 * Extends the base Elasticsearch connector with a nodes system table, the shared session
 * properties, write support through a page sink provider, and a connector-level plan optimizer.
 * The injected metadata, split manager and page source provider go to the parent. The extra
 * services are held here and handed out by the getters the engine calls, so every caller receives
 * the same injected instances.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableSet;
import com.huawei.hetu.elasticsearch.optimization.HetuElasticsearchPlanOptimizer;
import com.huawei.hetu.elasticsearch.optimization.HetuElasticsearchPlanOptimizerProvider;

import io.airlift.bootstrap.LifeCycleManager;
import io.prestosql.elasticsearch.ElasticsearchConnector;
import io.prestosql.elasticsearch.ElasticsearchSessionProperties;
import io.prestosql.spi.connector.ConnectorPageSinkProvider;
import io.prestosql.spi.connector.ConnectorPlanOptimizerProvider;
import io.prestosql.spi.connector.SystemTable;
import io.prestosql.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class HetuElasticsearchConnector
        extends ElasticsearchConnector
{
    private final NodesSystemTable nodesSystemTable;

    private final List<PropertyMetadata<?>> sessionProperties;

    private final HetuElasticsearchPageSinkProvider pageSinkProvider;

    private final HetuElasticsearchPlanOptimizer planOptimizer;

    @Inject
    public HetuElasticsearchConnector(
            LifeCycleManager lifeCycleManager,
            HetuElasticsearchMetadata metadata,
            HetuElasticsearchSplitManager splitManager,
            HetuElasticsearchPageSourceProvider pageSourceProvider,
            NodesSystemTable nodesSystemTable,
            HetuElasticsearchPageSinkProvider pageSinkProvider,
            ElasticsearchSessionProperties sessionProperties, HetuElasticsearchPlanOptimizer planOptimizer)
    {
        super(lifeCycleManager, metadata, splitManager, pageSourceProvider);

        this.nodesSystemTable = Objects.requireNonNull(nodesSystemTable, "nodesSystemTable is null");
        // Only the property list is kept: it is read once here, and that same list is returned on
        // every getSessionProperties call.
        this.sessionProperties = Objects.requireNonNull(sessionProperties, "sessionProperties is null").getSessionProperties();
        this.pageSinkProvider = Objects.requireNonNull(pageSinkProvider, "pagesinkprovider is null");
        this.planOptimizer = Objects.requireNonNull(planOptimizer, "planOptimizer is null");
    }

    @Override
    public Set<SystemTable> getSystemTables()
    {
        // The nodes table is the only system table this connector exposes.
        return ImmutableSet.of(nodesSystemTable);
    }

    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }

    @Override
    public ConnectorPageSinkProvider getPageSinkProvider()
    {
        return pageSinkProvider;
    }

    @Override
    public ConnectorPlanOptimizerProvider getConnectorPlanOptimizerProvider()
    {
        // A new provider is built on each call, but every one wraps the same injected optimizer
        // instance.
        return new HetuElasticsearchPlanOptimizerProvider(planOptimizer);
    }
}
