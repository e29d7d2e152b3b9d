// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi;

import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.plan.PlanNode;

public interface ConnectorPlanOptimizer
{
    PlanNode optimize(PlanNode maxSubplan, ConnectorSession session);
}
