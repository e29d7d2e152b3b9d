// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import io.prestosql.spi.relation.RowExpression;

import java.util.List;

public class FilterNode
        extends PlanNode
{
    private final PlanNode source;
    private final RowExpression predicate;

    public FilterNode(String id, PlanNode source, RowExpression predicate)
    {
        super(id);
        this.source = source;
        this.predicate = predicate;
    }

    public PlanNode getSource()
    {
        return source;
    }

    public RowExpression getPredicate()
    {
        return predicate;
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
        // Uses the first node and ignores extra ones, where the engine's FilterNode requires
        // exactly one child.
        return new FilterNode(getId(), newChildren.get(0), predicate);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitFilter(this, context);
    }
}
