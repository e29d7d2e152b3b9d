// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Optional;

public class ConnectorTableProperties
{
    private final TupleDomain<ColumnHandle> predicate;

    public ConnectorTableProperties(TupleDomain<ColumnHandle> predicate, Optional<?> tablePartitioning, Optional<?> streamPartitioningColumns, Optional<?> discretePredicates, List<?> localProperties)
    {
        this.predicate = predicate;
    }

    public TupleDomain<ColumnHandle> getPredicate()
    {
        return predicate;
    }
}
