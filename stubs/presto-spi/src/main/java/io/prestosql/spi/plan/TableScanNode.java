// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.metadata.TableHandle;
import io.prestosql.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Map;

public class TableScanNode
        extends PlanNode
{
    private final TableHandle table;
    private final List<Symbol> outputSymbols;
    private final Map<Symbol, ColumnHandle> assignments;
    private final TupleDomain<ColumnHandle> enforcedConstraint;

    /**
     * Unlike the engine's TableScanNode, nothing checks that each output symbol has an entry in
     * assignments.
     */
    public TableScanNode(String id, TableHandle table, List<Symbol> outputSymbols, Map<Symbol, ColumnHandle> assignments, TupleDomain<ColumnHandle> enforcedConstraint)
    {
        super(id);
        this.table = table;
        this.outputSymbols = List.copyOf(outputSymbols);
        this.assignments = Map.copyOf(assignments);
        this.enforcedConstraint = enforcedConstraint;
    }

    public TableHandle getTable()
    {
        return table;
    }

    public Map<Symbol, ColumnHandle> getAssignments()
    {
        return assignments;
    }

    public TupleDomain<ColumnHandle> getEnforcedConstraint()
    {
        return enforcedConstraint;
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return outputSymbols;
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of();
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        // Returns this node whatever the list holds; the engine's TableScanNode rejects a
        // non-empty list.
        return this;
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitTableScan(this, context);
    }
}
