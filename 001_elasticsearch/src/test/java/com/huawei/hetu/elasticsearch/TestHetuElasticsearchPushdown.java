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
    private static final Map<String, Type> TYPES = Map.of("city", VarcharType.VARCHAR, "price", BigintType.BIGINT, "sum_price", BigintType.BIGINT, "avg_price", DoubleType.DOUBLE);
    private static final FunctionHandle EQUAL = new BuiltInFunctionHandle("=");

    private static Connector connector;

    @BeforeAll
    static void setUp()
            throws Exception
    {
        // twelve cities, more than one response of a composite aggregation holds
        createIndex("agg_test", "{\"properties\": {\"city\": {\"type\": \"keyword\"}, \"price\": {\"type\": \"long\"}}}", IntStream.range(0, 24)
                .mapToObj(i -> "{\"city\": \"c" + (i % 12) + "\", \"price\": " + i + "}").toArray(String[]::new));
        connector = createConnector(Map.of());
    }

    @Test
    void testGroupBy()
            throws Exception
    {
        List<List<Object>> rows = run(connector, plan("sum", true, Optional.empty(), EQUAL));
        assertEquals(12, rows.size());
        assertTrue(rows.contains(List.of("c3", 18L)));
    }

    @Test
    void testWithoutGroupByAndWithFilter()
            throws Exception
    {
        assertEquals(List.of(List.of(276L)), run(connector, plan("sum", false, Optional.empty(), EQUAL)));
        assertEquals(List.of(List.of(8.0)), run(connector, plan("avg", false, Optional.of("c2"), EQUAL)));
        assertEquals(List.of(List.of("c2", 16L)), run(connector, plan("sum", true, Optional.of("c2"), EQUAL)));
    }

    @Test
    void testNotPushed()
            throws Exception
    {
        PlanNode remoteFunction = plan("sum", false, Optional.of("c2"), () -> new CatalogSchemaName("remote", "udf"));
        assertSame(remoteFunction, optimize(connector, remoteFunction));
        assertTrue(((AggregationNode) optimize(connector, plan("stddev", false, Optional.empty(), EQUAL))).getSource() instanceof TableScanNode);
        Connector noAggregation = createConnector(Map.of("elasticsearch.allow-aggregation-pushdown", "false"));
        assertTrue(((AggregationNode) optimize(noAggregation, plan("sum", true, Optional.empty(), EQUAL))).getSource() instanceof TableScanNode);
        LimitNode partial = (LimitNode) optimize(connector, new LimitNode("4", plan("sum", true, Optional.empty(), EQUAL), 1, true));
        assertTrue(partial.getSource() instanceof TableScanNode);
    }

    /**
     * The plan of "select [city,] func(price) from agg_test [where city = value] [group by city]".
     */
    private static PlanNode plan(String function, boolean groupBy, Optional<String> city, FunctionHandle equal)
    {
        ConnectorMetadata metadata = connector.getMetadata(null);
        ConnectorTableHandle table = metadata.getTableHandle(SESSION, new SchemaTableName("default", "agg_test"));
        Map<String, ColumnHandle> columns = metadata.getColumnHandles(SESSION, table);
        VariableReferenceExpression price = new VariableReferenceExpression("price", BigintType.BIGINT);
        VariableReferenceExpression cityReference = new VariableReferenceExpression("city", VarcharType.VARCHAR);
        PlanNode plan = new TableScanNode("0", new TableHandle("elasticsearch", table, connector.beginTransaction(true)), List.of(new Symbol("city"), new Symbol("price")),
                Map.of(new Symbol("city"), columns.get("city"), new Symbol("price"), columns.get("price")), TupleDomain.all());
        if (city.isPresent()) {
            plan = new FilterNode("1", plan, new CallExpression("=", equal, BooleanType.BOOLEAN, List.of(cityReference, new ConstantExpression(Slices.utf8Slice(city.get()), VarcharType.VARCHAR))));
        }
        plan = new ProjectNode("2", plan, new Assignments(ImmutableMap.of(new Symbol("price"), price, new Symbol("city"), cityReference)));
        Type type = TYPES.getOrDefault(function + "_price", BigintType.BIGINT);
        RowExpression call = new CallExpression(function, new BuiltInFunctionHandle(function), type, List.of(price));
        return new AggregationNode("3", plan, Map.of(new Symbol(function + "_price"), new AggregationNode.Aggregation((CallExpression) call, List.of(price), Optional.empty(), Optional.empty())),
                groupBy ? List.of(new Symbol("city")) : List.of(), AggregationNode.Step.SINGLE);
    }

    private static PlanNode optimize(Connector connector, PlanNode plan)
    {
        return Iterables.getOnlyElement(connector.getConnectorPlanOptimizerProvider().getLogicalPlanOptimizers()).optimize(plan, SESSION, TYPES);
    }

    private static List<List<Object>> run(Connector connector, PlanNode plan)
            throws Exception
    {
        TableScanNode scan = (TableScanNode) optimize(connector, plan);
        return read(connector, scan.getTable().getConnectorHandle(), scan.getOutputSymbols().stream().map(scan.getAssignments()::get).collect(ImmutableList.toImmutableList()),
                scan.getOutputSymbols().stream().map(symbol -> TYPES.get(symbol.getName())).collect(Collectors.toList()));
    }
}
