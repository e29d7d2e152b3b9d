/*
 * Rewrites a plan so that the largest subtree the query generator can express as one Elasticsearch
 * request becomes a single table scan. That scan's handle carries the filter query, limit,
 * group-by columns and serialized aggregation. optimize picks the pushable node kinds from
 * configuration, builds one generator for the call and starts a top-down walk. rewrite asks the
 * generator about each node before its children, so an outer pushable node wins over its inner
 * ones. createScan maps each output symbol to a column handle and gives up if any symbol cannot be
 * mapped, which lets the walk continue into the children.
 */
package com.huawei.hetu.elasticsearch.optimization;

import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.HetuElasticsearchMetadata;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.ConnectorPlanOptimizer;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.function.StandardFunctionResolution;
import io.prestosql.spi.metadata.TableHandle;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.plan.Symbol;
import io.prestosql.spi.plan.TableScanNode;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.sql.expression.Selection;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.search.aggregations.AggregationBuilder;

public class HetuElasticsearchPlanOptimizer
        implements ConnectorPlanOptimizer
{
    private final HetuElasticsearchMetadata metadata;
    private final TypeManager typeManager;
    private final StandardFunctionResolution functionResolution;
    private final ElasticsearchConfig config;

    @Inject
    public HetuElasticsearchPlanOptimizer(HetuElasticsearchMetadata metadata, TypeManager typeManager, StandardFunctionResolution functionResolution, ElasticsearchConfig config)
    {
        this.metadata = Objects.requireNonNull(metadata, "metadata is null");
        this.typeManager = Objects.requireNonNull(typeManager, "typeManager is null");
        this.functionResolution = Objects.requireNonNull(functionResolution, "functionResolution is null");
        this.config = Objects.requireNonNull(config, "config is null");
    }

    @Override
    public PlanNode optimize(PlanNode maxSubplan, ConnectorSession session, Map<String, Type> types)
    {
        // Aggregation nodes become pushable only when aggregation pushdown is enabled; otherwise
        // only scans, filters, projections and limits are.
        HetuElasticsearchPushDownModule module = config.isAllowAggregationPushdown() ? HetuElasticsearchPushDownModule.FULL_PUSHDOWN : HetuElasticsearchPushDownModule.DEFAULT;
        HetuElasticsearchQueryGenerator generator = new HetuElasticsearchQueryGenerator(
                new HetuElasticsearchPushDownParameter(module, functionResolution),
                new HetuElasticsearchRowExpressionConverter(functionResolution),
                metadata);
        // The session must be set before the walk, because the same generator instance serves
        // every node visited.
        generator.setSession(session);
        return rewrite(maxSubplan, generator, session, types);
    }

    private PlanNode rewrite(PlanNode node, HetuElasticsearchQueryGenerator generator, ConnectorSession session, Map<String, Type> types)
    {
        // A result that pushed nothing down, or one from which no scan can be built, falls through
        // to rewriting the node's children.
        Optional<PlanNode> scan = generator.generate(session, node, typeManager)
                .filter(HetuElasticsearchQueryGeneratorResult::isHasPushDown)
                .flatMap(result -> createScan(node, result, session, types));
        if (scan.isPresent()) {
            return scan.get();
        }
        List<PlanNode> sources = node.getSources().stream()
                .map(source -> rewrite(source, generator, session, types))
                .collect(ImmutableList.toImmutableList());
        // plan nodes compare by identity: an unchanged subtree comes back as it was
        return sources.equals(node.getSources()) ? node : node.replaceChildren(sources);
    }

    private Optional<PlanNode> createScan(PlanNode node, HetuElasticsearchQueryGeneratorResult result, ConnectorSession session, Map<String, Type> types)
    {
        // A result that pushed something down is assumed to carry a table handle, catalog name and
        // transaction handle; get throws otherwise.
        ElasticsearchTableHandle handle = result.getTableHandle().get();
        boolean aggregation = result.getGroupBy().isPresent();
        // Only plain scans look up columns in metadata. Aggregated outputs get new handles built
        // below.
        Map<String, ColumnHandle> columns = aggregation ? Map.of() : metadata.getColumnHandles(session, handle);
        Map<Symbol, ColumnHandle> assignments = new HashMap<>();
        ImmutableList.Builder<String> groupBy = ImmutableList.builder();
        for (Symbol symbol : node.getOutputSymbols()) {
            String name = symbol.getName();
            Selection selection = result.getSelections().get(name);
            Type type = types.get(name);
            // Selections and types are keyed by symbol name. For an aggregation the type is
            // required because the new column handle is built from it.
            if (selection == null || (aggregation && type == null)) {
                return Optional.empty();
            }
            String expression = selection.getExpression();
            ColumnHandle column;
            if (!aggregation) {
                column = columns.get(expression);
            }
            else if (expression.equals(selection.getAlias())) {
                // A selection whose expression equals its alias is a grouping key. It reads the
                // field of the same name and is marked as supporting group-by, and its name is
                // appended to the group-by list in output symbol order.
                groupBy.add(name);
                column = new ElasticsearchColumnHandle(name, type, Optional.of(name), Optional.empty(), Optional.empty(), Optional.empty(), false, true);
            }
            else {
                // An aggregate output reads the column named by its expression and records that
                // expression with a prefix: for expression e, columnName is e and expression is
                // _hetu_column_e.
                column = new ElasticsearchColumnHandle(name, type, Optional.of(expression), Optional.of("_hetu_column_" + expression), Optional.empty(), Optional.empty(), false, false);
            }
            // In a plain scan, a selection that names a column the table lacks abandons the
            // rewrite for this node.
            if (column == null) {
                return Optional.empty();
            }
            assignments.put(symbol, column);
        }
        // Schema, index, constraints and base query come from the original handle. Limit, group-by
        // columns, the serialized aggregation (null when not aggregating) and the filter query
        // rendered as JSON come from the generator result.
        ElasticsearchTableHandle newHandle = new ElasticsearchTableHandle(
                handle.getSchema(),
                handle.getIndex(),
                handle.getConstraint(),
                handle.getQuery(),
                result.getLimit(),
                aggregation ? Optional.of(groupBy.build()) : Optional.empty(),
                handle.getOrConstraint(),
                result.getGroupBy().map(HetuElasticsearchPlanOptimizer::toBytes).orElse(null),
                result.getQueryBuilder().map(Strings::toString));
        TableHandle table = new TableHandle(result.getCatalogName().get(), newHandle, result.getTransactionHandle().get());
        // The scan reuses the replaced node's id and output symbols, so parents see the same
        // outputs.
        return Optional.of(new TableScanNode(node.getId(), table, node.getOutputSymbols(), assignments, TupleDomain.all()));
    }

    private static byte[] toBytes(AggregationBuilder builder)
    {
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            // Writing as a named writeable stores the builder's registered name before its
            // contents. Reading the bytes back therefore needs a registry that knows that builder
            // type.
            out.writeNamedWriteable(builder);
            return BytesReference.toBytes(out.bytes());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
