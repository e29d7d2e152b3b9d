// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.relation;

import io.prestosql.spi.function.FunctionHandle;
import io.prestosql.spi.type.Type;

import java.util.List;

/**
 * No equals or hashCode are defined, so two calls with the same function and arguments compare
 * unequal, unlike the engine's CallExpression.
 */
public class CallExpression
        extends RowExpression
{
    private final String displayName;
    private final FunctionHandle functionHandle;
    private final Type returnType;
    private final List<RowExpression> arguments;

    public CallExpression(String displayName, FunctionHandle functionHandle, Type returnType, List<RowExpression> arguments)
    {
        this.displayName = displayName;
        this.functionHandle = functionHandle;
        this.returnType = returnType;
        this.arguments = List.copyOf(arguments);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public FunctionHandle getFunctionHandle()
    {
        return functionHandle;
    }

    public List<RowExpression> getArguments()
    {
        return arguments;
    }

    @Override
    public Type getType()
    {
        return returnType;
    }

    @Override
    public <R, C> R accept(RowExpressionVisitor<R, C> visitor, C context)
    {
        return visitor.visitCall(this, context);
    }
}
