// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import java.util.List;

public class LimitNode
        extends PlanNode
{
    private final PlanNode source;
    private final long count;
    private final boolean partial;

    public LimitNode(String id, PlanNode source, long count, boolean partial)
    {
        super(id);
        this.source = source;
        this.count = count;
        this.partial = partial;
    }

    public PlanNode getSource()
    {
        return source;
    }

    public long getCount()
    {
        return count;
    }

    public boolean isPartial()
    {
        return partial;
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return source.getOutputSymbols();
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of(source);
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        // Uses the first node and ignores extra ones, where the engine's LimitNode requires
        // exactly one child.
        return new LimitNode(getId(), newChildren.get(0), count, partial);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitLimit(this, context);
    }
}
