// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.predicate.TupleDomain;

public class Constraint
{
    private final TupleDomain<ColumnHandle> summary;

    /**
     * Null is accepted here; the SPI throws.
     */
    public Constraint(TupleDomain<ColumnHandle> summary)
    {
        this.summary = summary;
    }

    public TupleDomain<ColumnHandle> getSummary()
    {
        return summary;
    }
}
