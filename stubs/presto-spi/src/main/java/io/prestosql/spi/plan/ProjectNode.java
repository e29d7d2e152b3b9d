// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import java.util.List;

public class ProjectNode
        extends PlanNode
{
    private final PlanNode source;
    private final Assignments assignments;

    public ProjectNode(String id, PlanNode source, Assignments assignments)
    {
        super(id);
        this.source = source;
        this.assignments = assignments;
    }

    public PlanNode getSource()
    {
        return source;
    }

    public Assignments getAssignments()
    {
        return assignments;
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return List.copyOf(assignments.getMap().keySet());
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of(source);
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        // Uses the first node and ignores extra ones, where the engine's ProjectNode requires
        // exactly one child.
        return new ProjectNode(getId(), newChildren.get(0), assignments);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitProject(this, context);
    }
}
