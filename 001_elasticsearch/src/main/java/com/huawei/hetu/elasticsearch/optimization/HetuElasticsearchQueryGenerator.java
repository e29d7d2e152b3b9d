/*
 * Translates a Presto plan subtree into an Elasticsearch query description by walking it
 * bottom-up. The table scan seeds a map from output symbol names to index column names. Filter,
 * project, aggregation and limit nodes each visit their source first, then extend that result with
 * a bool query, re-aliased selections, a composite or filters aggregation carrying metric
 * sub-aggregations, or a limit. PrestoExceptions thrown anywhere in the walk, including those for
 * nodes the configured push-down mode rejects, are caught in generate and turned into an empty
 * result, so the query still runs without push-down. Aggregation push-down also needs setSession
 * to have been called first, because column handles are looked up through the metadata with that
 * session.
 */
package com.huawei.hetu.elasticsearch.optimization;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.HetuElasticsearchMetadata;

import io.airlift.log.Logger;
import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.metadata.TableHandle;
import io.prestosql.spi.plan.AggregationNode;
import io.prestosql.spi.plan.FilterNode;
import io.prestosql.spi.plan.LimitNode;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.plan.PlanVisitor;
import io.prestosql.spi.plan.ProjectNode;
import io.prestosql.spi.plan.Symbol;
import io.prestosql.spi.plan.TableScanNode;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.RowExpressionVisitor;
import io.prestosql.spi.sql.QueryGenerator;
import io.prestosql.spi.sql.RowExpressionConverter;
import io.prestosql.spi.sql.expression.Selection;
import io.prestosql.spi.type.TypeManager;
import io.prestosql.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;

/**
 * Holds the push-down mode, the expression converter and the metadata shared by every visitor it
 * creates; the session is the only mutable state and is read only by visitAggregation.
 */
public class HetuElasticsearchQueryGenerator
        implements QueryGenerator<HetuElasticsearchQueryGeneratorResult, HetuElasticsearchConverterContext>
{
    protected static final Logger log = Logger.get(HetuElasticsearchQueryGenerator.class);

    /**
     * Format string for debug messages; the single placeholder receives the reason push-down was
     * abandoned.
     */
    protected static final String GENERATE_FAILED_LOG = "ElasticSearch query generator failed for [%s]";

    protected final HetuElasticsearchPushDownModule pushDownModule;

    protected final HetuElasticsearchRowExpressionConverter converter;

    private final HetuElasticsearchMetadata metadata;

    /**
     * Stays empty until setSession is called, and while empty visitAggregation gives up and
     * returns an empty result.
     */
    private Optional<ConnectorSession> session = Optional.empty();

    public HetuElasticsearchQueryGenerator(
            HetuElasticsearchPushDownParameter pushDownParameter,
            HetuElasticsearchRowExpressionConverter converter,
            HetuElasticsearchMetadata metadata)
    {
        // A DEFAULT mode is resolved to BASE_PUSHDOWN here, so checkAvailable always tests a
        // concrete mode rather than DEFAULT.
        this.pushDownModule = pushDownParameter.getPushDownModuleParameter() == HetuElasticsearchPushDownModule.DEFAULT ?
                HetuElasticsearchPushDownModule.BASE_PUSHDOWN : pushDownParameter.getPushDownModuleParameter();
        this.converter = converter;
        this.metadata = metadata;
    }

    public void setSession(ConnectorSession session)
    {
        this.session = Optional.of(session);
    }

    /**
     * Always throws NOT_SUPPORTED; expressions are converted through the visitor returned by
     * getViewConverter instead.
     */
    public RowExpressionConverter<HetuElasticsearchConverterContext> getConverter()
    {
        throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Not supported");
    }

    @Override
    public RowExpressionVisitor<Object, HetuElasticsearchConverterContext> getViewConverter()
    {
        return converter;
    }

    @Override
    public Optional<HetuElasticsearchQueryGeneratorResult> generate(ConnectorSession session, PlanNode plan, TypeManager typeManager)
    {
        try {
            // Visit methods signal "cannot push down" with an empty Optional, so only a null
            // return trips this check, and the resulting NullPointerException is not caught by the
            // PrestoException handler below.
            return Objects.requireNonNull(plan.accept(getVisitor(typeManager), null), "Resulting context is null");
        }
        catch (PrestoException e) {
            // Don't fail the query just because we weren't able to push down something into a connector
            log.debug(e, "Possibly benign error when pushing plan into scan node %s", plan);
            return Optional.empty();
        }
    }

    /**
     * Overridable hook, so a subclass can plug in its own visitor while keeping generate's error
     * handling.
     */
    protected PlanVisitor<Optional<HetuElasticsearchQueryGeneratorResult>, Void> getVisitor(TypeManager typeManager)
    {
        return new ElasticsearchPlanVisitor(typeManager);
    }

    protected class ElasticsearchPlanVisitor
            extends PlanVisitor<Optional<HetuElasticsearchQueryGeneratorResult>, Void>
    {
        private final TypeManager typeManager;

        public ElasticsearchPlanVisitor(TypeManager typeManager)
        {
            this.typeManager = typeManager;
        }

        @Override
        public Optional<HetuElasticsearchQueryGeneratorResult> visitPlan(PlanNode node, Void context)
        {
            // Any node type without a visit method ends up here, and the empty result propagates
            // up because every visit method returns empty when its source did.
            log.debug(GENERATE_FAILED_LOG, "Don't know how to handle plan node of type " + node);
            return Optional.empty();
        }

        @Override
        public Optional<HetuElasticsearchQueryGeneratorResult> visitFilter(FilterNode node, Void contextIn)
        {
            // The mode check runs before the source is visited, so a disallowed node throws, and
            // generate catches it, before any work is done on the subtree beneath it.
            checkAvailable(node);
            Optional<HetuElasticsearchQueryGeneratorResult> sourceContext = node.getSource().accept(this, contextIn);
            if (!sourceContext.isPresent()) {
                return Optional.empty();
            }
            HetuElasticsearchConverterContext context = new HetuElasticsearchConverterContext();
            // convert the predicate into a BoolQueryBuilder to push down
            Object boolQueryBuilder = node.getPredicate().accept(converter, context);
            if (!(boolQueryBuilder instanceof BoolQueryBuilder)) {
                log.debug("visitFilter should return BoolQueryBuilder");
                return Optional.empty();
            }
            // Selections are carried over unchanged because filtering removes rows but does not
            // rename or add columns.
            return Optional.of(HetuElasticsearchQueryGeneratorResult
                    .buildFrom(sourceContext.get())
                    .setSelections(sourceContext.get().getSelections())
                    .setQueryBuilder(Optional.of((BoolQueryBuilder) boolQueryBuilder))
                    .setHasPushDown(true)
                    .build());
        }

        /*
        if group by node support pushdown, it must satisfy 2 conditions:
        1. have already pushed down table scan node
        2. have access metadata
         */
        @Override
        public Optional<HetuElasticsearchQueryGeneratorResult> visitAggregation(AggregationNode node, Void contextIn)
        {
            checkAvailable(node);
            Optional<HetuElasticsearchQueryGeneratorResult> sourceResult = node.getSource().accept(this, contextIn);

            // Both a pushed-down source (ultimately a table scan carrying a table handle) and a
            // session are needed, since the column handles below come from metadata.
            if (!sourceResult.isPresent() || !session.isPresent()) {
                return Optional.empty();
            }

            Map<String, ColumnHandle> columns;
            try {
                columns = metadata.getColumnHandles(session.get(), sourceResult.get().getTableHandle().get());
            }
            catch (PrestoException e) {
                log.warn("query push down failed for [%s]", e.getMessage());
                return Optional.empty();
            }

            // Without column handles no group-by key can be checked for groupability, so push-down
            // is abandoned.
            if (columns.isEmpty()) {
                log.debug("Get columns from generated sql failed.");
                return Optional.empty();
            }

            // Only single-step or final aggregations are pushed; a partial step throws, and
            // generate turns that into an empty result.
            if (node.getStep().isOutputPartial()) {
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "partial aggregations are not support in Elasticsearch pushdown framework");
            }

            AggregationBuilder aggregationBuilder = null;
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
            LinkedHashMap<String, Selection> newSelections = new LinkedHashMap<>();
            LinkedHashMap<String, Selection> selections = sourceResult.get().getSelections();
            ImmutableList.Builder<AggregationBuilder> aggregateFunctions = new ImmutableList.Builder<>();

            // Every output symbol is either an aggregation result (present in getAggregations) or
            // a group-by key, and both kinds are handled in output order.
            for (Symbol outputColumn : node.getOutputSymbols()) {
                AggregationNode.Aggregation aggregation = node.getAggregations().get(outputColumn);
                if (aggregation != null) {
                    // Aggregation-level filters and ordering have no counterpart in the generated
                    // Elasticsearch metric aggregation, so their presence cancels push-down.
                    if (aggregation.getFilter().isPresent() || aggregation.getOrderingScheme().isPresent()) {
                        log.debug(GENERATE_FAILED_LOG, "Not support aggregation node " + node);
                        return Optional.empty();
                    }

                    if (aggregation.getArguments().isEmpty()) {
                        log.debug("Aggregation arguments are empty");
                        return Optional.empty();
                    }

                    // Only the first argument is used: it is converted to a symbol name and
                    // resolved through the source selections, e.g. sum(x) where x maps to index
                    // field "price" becomes a sum aggregation named after the output symbol on
                    // field "price".
                    String col = (String) aggregation.getArguments().get(0).accept(converter, new HetuElasticsearchConverterContext());
                    if (!selections.containsKey(col)) {
                        log.debug("Selections not found for [%s]", col);
                        return Optional.empty();
                    }
                    Selection selection = selections.get(col);
                    // The function is chosen by display name; each branch names the metric after
                    // the output symbol, so results can later be matched back to output columns.
                    switch (aggregation.getFunctionCall().getDisplayName()) {
                        case "sum":
                            aggregateFunctions.add(AggregationBuilders.sum(outputColumn.getName()).field(selection.getExpression()));
                            break;
                        case "min":
                            aggregateFunctions.add(AggregationBuilders.min(outputColumn.getName()).field(selection.getExpression()));
                            break;
                        case "max":
                            aggregateFunctions.add(AggregationBuilders.max(outputColumn.getName()).field(selection.getExpression()));
                            break;
                        case "count":
                            if (aggregation.getArguments().isEmpty()) {
                                return Optional.empty();
                            }
                            aggregateFunctions.add(AggregationBuilders.count(outputColumn.getName()).field(selection.getExpression()));
                            break;
                        case "avg":
                            aggregateFunctions.add(AggregationBuilders.avg(outputColumn.getName()).field(selection.getExpression()));
                            break;
                        default:
                            // Throwing rather than returning empty still ends in an empty result,
                            // because generate catches the PrestoException.
                            throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, String.format("Aggregation function (%s) not supported", aggregation.getFunctionCall().getDisplayName()));
                    }
                    // The output column keeps the source field as its expression but is aliased to
                    // the aggregation's output symbol.
                    newSelections.put(outputColumn.getName(), new Selection(selection.getExpression(), outputColumn.getName()));
                }
                else {
                    // 2 types symbols: group by fields and aggregate functions
                    newSelections.put(outputColumn.getName(), new Selection(outputColumn.getName()));
                    String originalColumnName = selections.get(outputColumn.getName()).getExpression();
                    ElasticsearchColumnHandle columnHandle = (ElasticsearchColumnHandle) columns.get(originalColumnName);
                    // Keys whose column handle is missing or not groupable cannot become terms
                    // sources, so the whole aggregation is not pushed.
                    if (columnHandle != null && columnHandle.isSupportsGroupBy()) {
                        // Varchar columns with a multi-field group on the sub-field instead, e.g.
                        // column "name" with multi-field "raw" becomes field "name.raw"; other
                        // columns use the field directly.
                        if (columnHandle.getType() instanceof VarcharType && columnHandle.getMultiFieldName().isPresent()) {
                            sources.add(new TermsValuesSourceBuilder(outputColumn.getName()).field(originalColumnName + "." + columnHandle.getMultiFieldName().get()));
                        }
                        else {
                            sources.add(new TermsValuesSourceBuilder(outputColumn.getName()).field(originalColumnName));
                        }
                    }
                    else {
                        return Optional.empty();
                    }
                }
            }

            // set group by field
            if (!sources.isEmpty()) {
                // One terms source per group-by key, in output order, combined into a composite
                // aggregation named "groupBy".
                aggregationBuilder = new CompositeAggregationBuilder("groupBy", sources);
            }
            else {
                // without group by fields, put all docs into a single bucket
                aggregationBuilder = AggregationBuilders.filters("groupBy", new MatchAllQueryBuilder());
            }

            // set aggregate functions
            AggregationBuilder finalAggregationBuilder = aggregationBuilder;
            // Each metric becomes a sub-aggregation, so every bucket carries one value per
            // aggregate output symbol.
            aggregateFunctions.build().stream().forEach(function -> finalAggregationBuilder.subAggregation(function));

            // The new selections replace the source's, so nodes above see only the aggregation's
            // output symbols.
            return Optional.of(HetuElasticsearchQueryGeneratorResult
                    .buildFrom(sourceResult.get())
                    .setHasPushDown(true)
                    .setGroupBy(Optional.of(finalAggregationBuilder))
                    .setSelections(newSelections)
                    .build());
        }

        /*
        if project node support pushdown, it must have already pushed down table scan node
         */
        @Override
        public Optional<HetuElasticsearchQueryGeneratorResult> visitProject(ProjectNode node, Void contextIn)
        {
            // A project is pushed only on top of an already pushed-down source; any failure below
            // yields empty here too.
            checkAvailable(node);
            Optional<HetuElasticsearchQueryGeneratorResult> sourceResult = node.getSource().accept(this, contextIn);
            if (!sourceResult.isPresent()) {
                return Optional.empty();
            }

            // get new select from assignments.
            HetuElasticsearchQueryGeneratorResult result = sourceResult.get();
            Map<Symbol, RowExpression> assignments = node.getAssignments().getMap();
            LinkedHashMap<String, Selection> oldSelections = result.getSelections();
            // The map starts from the helper's derivation of the source selections; each
            // assignment then adds or overwrites the entry for its symbol.
            LinkedHashMap<String, Selection> newSelections = new LinkedHashMap<>(HetuElasticsearchPlanOptimizerUtils.getProjectSelections(result.getSelections()));
            for (Map.Entry<Symbol, RowExpression> entry : assignments.entrySet()) {
                HetuElasticsearchConverterContext converterContext = new HetuElasticsearchConverterContext();
                // symbol already selected: keep its original expression
                if (oldSelections.containsKey(entry.getKey().getName())) {
                    newSelections.put(
                            entry.getKey().getName(),
                            new Selection(
                                    oldSelections.get(entry.getKey().getName()).getExpression(),
                                    entry.getKey().getName()));
                }
                else {
                    // A new symbol takes the converter's result, cast to String, as its field
                    // expression.
                    newSelections.put(
                            entry.getKey().getName(),
                            new Selection(
                                    (String) entry.getValue().accept(converter, converterContext),
                                    entry.getKey().getName()));
                }
            }
            // The project's output symbols become the output columns, fixing which selections and
            // in what order are reported upward.
            return Optional.of(HetuElasticsearchQueryGeneratorResult
                    .buildFrom(result)
                    .setHasPushDown(true)
                    .setSelections(newSelections)
                    .setOutputColumns(node.getOutputSymbols())
                    .build());
        }

        @Override
        public Optional<HetuElasticsearchQueryGeneratorResult> visitTableScan(TableScanNode node, Void context)
        {
            checkAvailable(node);
            // This check throws IllegalArgumentException rather than PrestoException, so generate
            // does not catch it.
            Preconditions.checkArgument(
                    node.getTable().getConnectorHandle() instanceof ElasticsearchTableHandle,
                    "Expected to find elasticsearch table handle for the scan node");
            TupleDomain<ColumnHandle> constraint = node.getEnforcedConstraint();
            // A non-empty enforced constraint means predicates were already pushed into the table
            // handle, and this generator refuses to combine with that; a null constraint, an empty
            // domain map or absent domains all pass.
            if (constraint != null && constraint.getDomains().isPresent() && !constraint.getDomains().get().isEmpty()) {
                throw new PrestoException(
                        ElasticsearchErrorCode.ELASTICSEARCH_QUERY_GENERATOR_FAILURE,
                        "Cannot push down table scan with predicates pushed down");
            }
            TableHandle tableHandle = node.getTable();
            ElasticsearchTableHandle esTableHandle = (ElasticsearchTableHandle) tableHandle.getConnectorHandle();
            LinkedHashMap<String, Selection> selections = new LinkedHashMap<>();
            // Each output symbol is mapped to the index column name of its assigned column handle,
            // seeding the selections every upper node builds on.
            node.getOutputSymbols().forEach(outputColumn -> {
                ElasticsearchColumnHandle esColumn = (ElasticsearchColumnHandle) node.getAssignments().get(outputColumn);
                selections.put(outputColumn.getName(), new Selection(esColumn.getColumnName(), outputColumn.getName()));
            });
            HetuElasticsearchQueryGeneratorResult.Builder resultBuilder = new HetuElasticsearchQueryGeneratorResult.Builder()
                    .setCatalogName(Optional.of(tableHandle.getCatalogName()))
                    .setTransactionHandle(Optional.of(tableHandle.getTransaction()))
                    .setSchema(Optional.of(esTableHandle.getSchema()))
                    .setTable(Optional.of(esTableHandle.getIndex()))
                    .setTableHandle(Optional.of(esTableHandle))
                    .setSelections(selections);

            // Detect limit pushdown
            if (esTableHandle.getLimit().isPresent()) {
                resultBuilder.setLimit(esTableHandle.getLimit());
                resultBuilder.setHasPushDown(true);
            }

            return Optional.of(resultBuilder.build());
        }

        @Override
        public Optional<HetuElasticsearchQueryGeneratorResult> visitLimit(LimitNode node, Void contextIn)
        {
            checkAvailable(node);
            // Partial limits are rejected before the source is visited, so the exception aborts
            // the walk early.
            if (node.isPartial()) {
                // a limit pushed to table level is picked up in visitTableScan
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Elasticsearch query generator cannot handle partial limit");
            }

            Optional<HetuElasticsearchQueryGeneratorResult> sourceResult = node.getSource().accept(this, contextIn);
            if (!sourceResult.isPresent()) {
                return Optional.empty();
            }

            HetuElasticsearchQueryGeneratorResult result = sourceResult.get();
            // The limit node's count is set on a copy of the source result, marking push-down and
            // keeping selections and queries from below.
            return Optional.of(HetuElasticsearchQueryGeneratorResult
                    .buildFrom(result)
                    .setHasPushDown(true)
                    .setLimit(OptionalLong.of(node.getCount()))
                    .build());
        }

        /**
         * Shared gate for every visit method: throws ELASTICSEARCH_QUERY_GENERATOR_FAILURE when
         * the resolved push-down mode does not allow this node, which generate then reports as no
         * push-down.
         */
        protected void checkAvailable(PlanNode node)
        {
            if (!pushDownModule.isAvailable(node)) {
                throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_GENERATOR_FAILURE, String.format("The node [%s] is not support to push down in mode [%s]",
                        node.getClass().getSimpleName(), pushDownModule));
            }
        }
    }
}
