// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.RowExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AggregationNode
        extends PlanNode
{
    private final PlanNode source;
    private final Map<Symbol, Aggregation> aggregations;
    private final List<Symbol> groupingKeys;
    private final Step step;

    public AggregationNode(String id, PlanNode source, Map<Symbol, Aggregation> aggregations, List<Symbol> groupingKeys, Step step)
    {
        super(id);
        this.source = source;
        this.aggregations = Collections.unmodifiableMap(new LinkedHashMap<>(aggregations));
        this.groupingKeys = List.copyOf(groupingKeys);
        this.step = step;
    }

    public PlanNode getSource()
    {
        return source;
    }

    public Map<Symbol, Aggregation> getAggregations()
    {
        return aggregations;
    }

    public Step getStep()
    {
        return step;
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        List<Symbol> outputs = new ArrayList<>(groupingKeys);
        outputs.addAll(aggregations.keySet());
        return outputs;
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of(source);
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        // Takes the first node and ignores any others; the engine's AggregationNode rejects a list
        // that does not hold exactly one node.
        return new AggregationNode(getId(), newChildren.get(0), aggregations, groupingKeys, step);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitAggregation(this, context);
    }

    /**
     * This stub's Step has only PARTIAL, FINAL and SINGLE; the engine's enum also has
     * INTERMEDIATE, whose output is partial too.
     */
    public enum Step
    {
        PARTIAL(true),
        FINAL(false),
        SINGLE(false);

        private final boolean outputPartial;

        Step(boolean outputPartial)
        {
            this.outputPartial = outputPartial;
        }

        public boolean isOutputPartial()
        {
            return outputPartial;
        }
    }

    public static class Aggregation
    {
        private final CallExpression functionCall;
        private final List<RowExpression> arguments;
        private final Optional<Symbol> filter;
        private final Optional<List<Symbol>> orderingScheme;

        public Aggregation(CallExpression functionCall, List<RowExpression> arguments, Optional<Symbol> filter, Optional<List<Symbol>> orderingScheme)
        {
            this.functionCall = functionCall;
            this.arguments = List.copyOf(arguments);
            this.filter = filter;
            this.orderingScheme = orderingScheme;
        }

        public CallExpression getFunctionCall()
        {
            return functionCall;
        }

        public List<RowExpression> getArguments()
        {
            return arguments;
        }

        public Optional<Symbol> getFilter()
        {
            return filter;
        }

        public Optional<List<Symbol>> getOrderingScheme()
        {
            return orderingScheme;
        }
    }
}
