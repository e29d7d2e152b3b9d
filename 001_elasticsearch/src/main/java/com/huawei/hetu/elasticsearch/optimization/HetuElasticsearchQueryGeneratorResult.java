/*
 * Holds what the query generator worked out for a plan subtree: where it reads (catalog,
 * transaction, table handle), the column selections in output order, the bool filter query, an
 * optional aggregation, an optional limit and whether anything was pushed down. Instances are made
 * only through the nested Builder. buildFrom starts a builder from an existing result, so some
 * fields can be changed while the rest carry over.
 */
package com.huawei.hetu.elasticsearch.optimization;

import com.google.common.collect.ImmutableList;

import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.connector.ConnectorTransactionHandle;
import io.prestosql.spi.plan.Symbol;
import io.prestosql.spi.sql.expression.Selection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;

public class HetuElasticsearchQueryGeneratorResult
{
    /**
     * Every field starts empty, false or as an empty collection, so a result built with no setters
     * reports no pushdown.
     */
    private Optional<String> catalogName = Optional.empty();
    private Optional<ConnectorTransactionHandle> transactionHandle = Optional.empty();
    private Optional<String> schema = Optional.empty();
    private Optional<String> table = Optional.empty();
    private Optional<ElasticsearchTableHandle> tableHandle = Optional.empty();
    private LinkedHashMap<String, Selection> selections = new LinkedHashMap<>();
    private Optional<BoolQueryBuilder> queryBuilder = Optional.empty();
    /**
     * The plan optimizer checks this flag before it builds any scan from the result.
     */
    private boolean hasPushDown;
    /**
     * When present, the plan optimizer turns the scan into a grouped query and serializes this
     * builder into the table handle.
     */
    private Optional<AggregationBuilder> groupBy = Optional.empty();
    /**
     * Empty means no limit was pushed down.
     */
    private OptionalLong limit = OptionalLong.empty();
    private List<Symbol> outputColumns = ImmutableList.of();

    private HetuElasticsearchQueryGeneratorResult()
    {
    }

    /**
     * Copies field references, not contents: the selections map and output list stay shared with
     * the source, so a change to one map shows in both results.
     */
    public static Builder buildFrom(HetuElasticsearchQueryGeneratorResult result)
    {
        return new Builder()
                .setCatalogName(result.catalogName)
                .setTransactionHandle(result.transactionHandle)
                .setSchema(result.schema)
                .setTable(result.table)
                .setTableHandle(result.tableHandle)
                .setSelections(result.selections)
                .setQueryBuilder(result.queryBuilder)
                .setHasPushDown(result.hasPushDown)
                .setGroupBy(result.groupBy)
                .setLimit(result.limit)
                .setOutputColumns(result.outputColumns);
    }

    public Optional<String> getCatalogName()
    {
        return catalogName;
    }

    public Optional<ConnectorTransactionHandle> getTransactionHandle()
    {
        return transactionHandle;
    }

    public Optional<ElasticsearchTableHandle> getTableHandle()
    {
        return tableHandle;
    }

    /**
     * Returns the live map, not a copy; it iterates in the order the selections were added.
     */
    public LinkedHashMap<String, Selection> getSelections()
    {
        return selections;
    }

    public Optional<BoolQueryBuilder> getQueryBuilder()
    {
        return queryBuilder;
    }

    public boolean isHasPushDown()
    {
        return hasPushDown;
    }

    public Optional<AggregationBuilder> getGroupBy()
    {
        return groupBy;
    }

    public OptionalLong getLimit()
    {
        return limit;
    }

    /**
     * Setters write straight into a single instance and do no null checks. build returns that same
     * instance, so a setter called after build changes a result already handed out.
     */
    public static class Builder
    {
        private final HetuElasticsearchQueryGeneratorResult result = new HetuElasticsearchQueryGeneratorResult();

        public Builder setCatalogName(Optional<String> catalogName)
        {
            result.catalogName = catalogName;
            return this;
        }

        public Builder setTransactionHandle(Optional<ConnectorTransactionHandle> transactionHandle)
        {
            result.transactionHandle = transactionHandle;
            return this;
        }

        public Builder setSchema(Optional<String> schema)
        {
            result.schema = schema;
            return this;
        }

        public Builder setTable(Optional<String> table)
        {
            result.table = table;
            return this;
        }

        public Builder setTableHandle(Optional<ElasticsearchTableHandle> tableHandle)
        {
            result.tableHandle = tableHandle;
            return this;
        }

        public Builder setSelections(LinkedHashMap<String, Selection> selections)
        {
            result.selections = selections;
            return this;
        }

        public Builder setQueryBuilder(Optional<BoolQueryBuilder> queryBuilder)
        {
            result.queryBuilder = queryBuilder;
            return this;
        }

        public Builder setHasPushDown(boolean hasPushDown)
        {
            result.hasPushDown = hasPushDown;
            return this;
        }

        public Builder setGroupBy(Optional<AggregationBuilder> groupBy)
        {
            result.groupBy = groupBy;
            return this;
        }

        public Builder setLimit(OptionalLong limit)
        {
            result.limit = limit;
            return this;
        }

        public Builder setOutputColumns(List<Symbol> outputColumns)
        {
            result.outputColumns = outputColumns;
            return this;
        }

        public HetuElasticsearchQueryGeneratorResult build()
        {
            return result;
        }
    }
}
