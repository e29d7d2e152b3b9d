/*
 * Defines which plan node kinds may be pushed to Elasticsearch at each pushdown level. A node is
 * available when it is an instance of any listed class, subclasses included. Only FULL_PUSHDOWN
 * admits aggregation nodes, while DEFAULT and BASE_PUSHDOWN list the same classes.
 */
package com.huawei.hetu.elasticsearch.optimization;

import com.google.common.collect.ImmutableSet;

import io.prestosql.spi.plan.AggregationNode;
import io.prestosql.spi.plan.FilterNode;
import io.prestosql.spi.plan.LimitNode;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.plan.ProjectNode;
import io.prestosql.spi.plan.TableScanNode;

import java.util.Set;

public enum HetuElasticsearchPushDownModule
{
    DEFAULT(TableScanNode.class, FilterNode.class, ProjectNode.class, LimitNode.class),
    BASE_PUSHDOWN(TableScanNode.class, FilterNode.class, ProjectNode.class, LimitNode.class),
    FULL_PUSHDOWN(TableScanNode.class, FilterNode.class, ProjectNode.class, LimitNode.class, AggregationNode.class);

    private final Set<Class<? extends PlanNode>> nodeClasses;

    @SafeVarargs
    HetuElasticsearchPushDownModule(Class<? extends PlanNode>... nodeClasses)
    {
        this.nodeClasses = ImmutableSet.copyOf(nodeClasses);
    }

    public boolean isAvailable(PlanNode node)
    {
        return nodeClasses.stream().anyMatch(nodeClass -> nodeClass.isInstance(node));
    }
}
