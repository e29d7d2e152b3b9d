// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.ConnectorPlanOptimizer;

import java.util.Set;

public interface ConnectorPlanOptimizerProvider
{
    Set<ConnectorPlanOptimizer> getLogicalPlanOptimizers();

    Set<ConnectorPlanOptimizer> getPhysicalPlanOptimizers();
}
