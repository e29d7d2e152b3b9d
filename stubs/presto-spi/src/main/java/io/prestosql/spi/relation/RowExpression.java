// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.relation;

import io.prestosql.spi.type.Type;

public abstract class RowExpression
{
    public abstract Type getType();

    public abstract <R, C> R accept(RowExpressionVisitor<R, C> visitor, C context);
}
