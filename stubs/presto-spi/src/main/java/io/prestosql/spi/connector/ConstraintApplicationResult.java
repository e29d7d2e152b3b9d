// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.predicate.TupleDomain;

public class ConstraintApplicationResult<T>
{
    private final T handle;
    private final TupleDomain<ColumnHandle> remainingFilter;

    /**
     * Nulls are accepted here; the SPI throws.
     */
    public ConstraintApplicationResult(T handle, TupleDomain<ColumnHandle> remainingFilter)
    {
        this.handle = handle;
        this.remainingFilter = remainingFilter;
    }

    public T getHandle()
    {
        return handle;
    }

    public TupleDomain<ColumnHandle> getRemainingFilter()
    {
        return remainingFilter;
    }
}
