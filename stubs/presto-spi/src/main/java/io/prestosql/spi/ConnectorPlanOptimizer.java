// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi;

import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.type.Type;

import java.util.Map;

public interface ConnectorPlanOptimizer
{
    /**
     * @param types the type of each symbol of the plan, by name
     */
    PlanNode optimize(PlanNode maxSubplan, ConnectorSession session, Map<String, Type> types);
}
