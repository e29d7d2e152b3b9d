// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.relation;

public interface RowExpressionVisitor<R, C>
{
    R visitCall(CallExpression call, C context);

    R visitConstant(ConstantExpression literal, C context);

    R visitVariableReference(VariableReferenceExpression reference, C context);
}
