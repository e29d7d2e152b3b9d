/*
 * Hands the engine the connector's plan optimizers. The single optimizer given at construction is
 * offered only for the logical planning phase, and the physical phase always gets an empty set.
 */
package com.huawei.hetu.elasticsearch.optimization;

import com.google.common.collect.ImmutableSet;

import io.prestosql.spi.ConnectorPlanOptimizer;
import io.prestosql.spi.connector.ConnectorPlanOptimizerProvider;

import java.util.Set;

public class HetuElasticsearchPlanOptimizerProvider
        implements ConnectorPlanOptimizerProvider
{
    private final ConnectorPlanOptimizer planOptimizer;

    public HetuElasticsearchPlanOptimizerProvider(ConnectorPlanOptimizer planOptimizer)
    {
        this.planOptimizer = planOptimizer;
    }

    @Override
    public Set<ConnectorPlanOptimizer> getLogicalPlanOptimizers()
    {
        // Guava's ImmutableSet.of rejects null, so a null optimizer passed to the constructor only
        // fails here.
        return ImmutableSet.of(planOptimizer);
    }

    @Override
    public Set<ConnectorPlanOptimizer> getPhysicalPlanOptimizers()
    {
        return ImmutableSet.of();
    }
}
