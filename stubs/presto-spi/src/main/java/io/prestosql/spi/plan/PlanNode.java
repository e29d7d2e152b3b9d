// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import java.util.List;

public abstract class PlanNode
{
    private final String id;

    /**
     * A null id is accepted here; the SPI throws.
     */
    protected PlanNode(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public abstract List<PlanNode> getSources();

    public abstract List<Symbol> getOutputSymbols();

    public abstract PlanNode replaceChildren(List<PlanNode> newChildren);

    public abstract <R, C> R accept(PlanVisitor<R, C> visitor, C context);
}
