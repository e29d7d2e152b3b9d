/*
 * Checks aggregation pushdown in the connector's logical plan optimizer. The helpers build small
 * plans of scan, optional filter, project and aggregation over one indexed test set. run optimizes
 * a plan, requires a lone table scan back, and reads its rows. optimize alone is used where the
 * plan must stay wholly or partly unchanged. Worked sums come from 25 documents: i = 0..23 with
 * city "c" + (i % 12) and price i, plus document 24 with no city, price 24 and a created date.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.airlift.slice.Slices;
import io.prestosql.spi.connector.CatalogSchemaName;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorMetadata;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.function.BuiltInFunctionHandle;
import io.prestosql.spi.function.FunctionHandle;
import io.prestosql.spi.metadata.TableHandle;
import io.prestosql.spi.plan.AggregationNode;
import io.prestosql.spi.plan.Assignments;
import io.prestosql.spi.plan.FilterNode;
import io.prestosql.spi.plan.LimitNode;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.plan.ProjectNode;
import io.prestosql.spi.plan.Symbol;
import io.prestosql.spi.plan.TableScanNode;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.ConstantExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.VariableReferenceExpression;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.BooleanType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.TimestampType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestHetuElasticsearchPushdown
        extends ElasticsearchTestBase
{
    /**
     * Output names mapped to types, given to the optimizer and used to type the columns run reads;
     * names not listed give null there.
     */
    private static final Map<String, Type> TYPES = Map.of("city", VarcharType.VARCHAR, "price", BigintType.BIGINT, "sum_price", BigintType.BIGINT, "avg_price", DoubleType.DOUBLE, "town", VarcharType.VARCHAR, "day", TimestampType.TIMESTAMP);
    /**
     * The handle's name doubles as the call's display name when a filter is built in plan.
     */
    private static final FunctionHandle EQUAL = new BuiltInFunctionHandle("=");
    private static final VariableReferenceExpression CITY = new VariableReferenceExpression("city", VarcharType.VARCHAR);

    /**
     * Built once in setUp and shared by every test.
     */
    private static Connector connector;

    @BeforeAll
    static void setUp()
            throws Exception
    {
        // twelve cities, more than one response of a composite aggregation holds, and one document with no city
        createIndex("agg_test", "{\"properties\": {\"city\": {\"type\": \"keyword\"}, \"price\": {\"type\": \"long\"}, \"created\": {\"type\": \"date\"}}}", IntStream.range(0, 25)
                .mapToObj(i -> i == 24 ? "{\"price\": 24, \"created\": \"2020-01-02T03:04:05\"}" : "{\"city\": \"c" + (i % 12) + "\", \"price\": " + i + "}").toArray(String[]::new));
        connector = createConnector(Map.of());
    }

    @Test
    void testGroupBy()
            throws Exception
    {
        // Document 24 has no city, so it forms no group: 12 rows. c3 sums prices 3 + 15 = 18.
        List<List<Object>> rows = run(connector, plan("sum", true, Optional.empty(), EQUAL));
        assertEquals(12, rows.size());
        assertTrue(rows.contains(List.of("c3", 18L)));
        // Grouping by a projection alias of city gives the same groups.
        assertTrue(run(connector, groupBy("town", CITY, AggregationNode.Step.SINGLE)).contains(List.of("c3", 18L)));
        // Only document 24 has a created value, so one group: that timestamp in epoch milliseconds
        // with price 24.
        assertEquals(List.of(List.of(1577934245000L, 24L)), run(connector, groupBy("day", new VariableReferenceExpression("created", TimestampType.TIMESTAMP), AggregationNode.Step.SINGLE)));
    }

    @Test
    void testWithoutGroupByAndWithFilter()
            throws Exception
    {
        // Sum of 0..24 is 300.
        assertEquals(List.of(List.of(300L)), run(connector, plan("sum", false, Optional.empty(), EQUAL)));
        // Prices with a city total 276; minus c2's 2 + 14 = 16 gives 260. Document 24 is excluded
        // by the exists clause of <>.
        assertEquals(List.of(List.of(260L)), run(connector, plan("sum", false, Optional.of("c2"), new BuiltInFunctionHandle("<>"))));
        // c2's prices 2 and 14 average to 8.0.
        assertEquals(List.of(List.of(8.0)), run(connector, plan("avg", false, Optional.of("c2"), EQUAL)));
        assertEquals(List.of(List.of("c2", 16L)), run(connector, plan("sum", true, Optional.of("c2"), EQUAL)));
    }

    @Test
    void testNotPushed()
            throws Exception
    {
        // A lambda handle is not built-in, so the filter call is a non-default function;
        // assertSame shows the whole plan comes back untouched.
        PlanNode remoteFunction = plan("sum", false, Optional.of("c2"), () -> new CatalogSchemaName("remote", "udf"));
        assertSame(remoteFunction, optimize(connector, remoteFunction));
        // stddev is not pushed; only the aggregation remains above the scan.
        assertTrue(((AggregationNode) optimize(connector, plan("stddev", false, Optional.empty(), EQUAL))).getSource() instanceof TableScanNode);
        // With aggregation pushdown turned off by property, the same shape keeps the aggregation.
        Connector noAggregation = createConnector(Map.of("elasticsearch.allow-aggregation-pushdown", "false"));
        assertTrue(((AggregationNode) optimize(noAggregation, plan("sum", true, Optional.empty(), EQUAL))).getSource() instanceof TableScanNode);
        // A limit of 1 with its last flag set: the aggregation still goes into the scan, but the
        // limit node stays above it.
        LimitNode partial = (LimitNode) optimize(connector, new LimitNode("4", plan("sum", true, Optional.empty(), EQUAL), 1, true));
        assertTrue(partial.getSource() instanceof TableScanNode);
        // A PARTIAL step is left as an aggregation node.
        assertTrue(optimize(connector, groupBy("town", CITY, AggregationNode.Step.PARTIAL)) instanceof AggregationNode);
        // Grouping by a constant key is not pushed either.
        assertTrue(optimize(connector, groupBy("town", new ConstantExpression(Slices.utf8Slice("x"), VarcharType.VARCHAR), AggregationNode.Step.SINGLE)) instanceof AggregationNode);
    }

    /**
     * The plan of "select [city,] func(price) from agg_test [where city = value] [group by city]", the comparison named by its built-in handle.
     */
    private static PlanNode plan(String function, boolean groupBy, Optional<String> city, FunctionHandle equal)
    {
        // A null transaction handle is enough to read metadata here.
        ConnectorMetadata metadata = connector.getMetadata(null);
        ConnectorTableHandle table = metadata.getTableHandle(SESSION, new SchemaTableName("default", "agg_test"));
        Map<String, ColumnHandle> columns = metadata.getColumnHandles(SESSION, table);
        VariableReferenceExpression price = new VariableReferenceExpression("price", BigintType.BIGINT);
        // The scan covers city, price and created with no constraint; the three symbols use the
        // column names.
        PlanNode plan = new TableScanNode("0", new TableHandle("elasticsearch", table, connector.beginTransaction(true)), List.of(new Symbol("city"), new Symbol("price"), new Symbol("created")),
                Map.of(new Symbol("city"), columns.get("city"), new Symbol("price"), columns.get("price"), new Symbol("created"), columns.get("created")), TupleDomain.all());
        if (city.isPresent()) {
            // A non-built-in handle gets "=" as display name.
            plan = new FilterNode("1", plan, new CallExpression(equal instanceof BuiltInFunctionHandle ? ((BuiltInFunctionHandle) equal).getName() : "=", equal, BooleanType.BOOLEAN, List.of(CITY, new ConstantExpression(Slices.utf8Slice(city.get()), VarcharType.VARCHAR))));
        }
        plan = new ProjectNode("2", plan, new Assignments(ImmutableMap.of(new Symbol("price"), price, new Symbol("city"), CITY)));
        // Functions without an entry, such as stddev, default to BIGINT.
        Type type = TYPES.getOrDefault(function + "_price", BigintType.BIGINT);
        RowExpression call = new CallExpression(function, new BuiltInFunctionHandle(function), type, List.of(price));
        // One aggregation named function + "_price", over price, with no filter or mask.
        return new AggregationNode("3", plan, Map.of(new Symbol(function + "_price"), new AggregationNode.Aggregation((CallExpression) call, List.of(price), Optional.empty(), Optional.empty())),
                groupBy ? List.of(new Symbol("city")) : List.of(), AggregationNode.Step.SINGLE);
    }

    /**
     * The plan of "select key as name, sum(price) from agg_test group by name" in the step.
     */
    private static PlanNode groupBy(String name, RowExpression key, AggregationNode.Step step)
    {
        // Starts from the ungrouped sum plan and keeps only its scan, so the key projection can be
        // replaced.
        AggregationNode single = (AggregationNode) plan("sum", false, Optional.empty(), EQUAL);
        PlanNode scan = ((ProjectNode) single.getSource()).getSource();
        // The aggregation map is reused, so the output is still named sum_price.
        return new AggregationNode("3", new ProjectNode("2", scan, new Assignments(ImmutableMap.of(new Symbol("price"), new VariableReferenceExpression("price", BigintType.BIGINT), new Symbol(name), key))),
                single.getAggregations(), List.of(new Symbol(name)), step);
    }

    private static PlanNode optimize(Connector connector, PlanNode plan)
    {
        // The connector is expected to offer exactly one logical optimizer.
        return Iterables.getOnlyElement(connector.getConnectorPlanOptimizerProvider().getLogicalPlanOptimizers()).optimize(plan, SESSION, TYPES);
    }

    private static List<List<Object>> run(Connector connector, PlanNode plan)
            throws Exception
    {
        // The cast fails with ClassCastException when anything is left above the scan, so run is
        // only used on plans expected to push down fully.
        TableScanNode scan = (TableScanNode) optimize(connector, plan);
        // Each output symbol gives its column handle from the scan's assignments and its type from
        // TYPES.
        return read(connector, scan.getTable().getConnectorHandle(), scan.getOutputSymbols().stream().map(scan.getAssignments()::get).collect(ImmutableList.toImmutableList()),
                scan.getOutputSymbols().stream().map(symbol -> TYPES.get(symbol.getName())).collect(Collectors.toList()));
    }
}
