/*
 * Carries a table reference plus whatever query work has been pushed into it: a column constraint,
 * a query string, a limit, group-by columns, an or-constraint, a serialized aggregation and a JSON
 * wrapper query. The handle is immutable and moves between engine nodes as JSON, so the
 * @JsonCreator constructor's property names must stay in step with the @JsonProperty getters. The
 * seven-argument constructor is the plain entry point; it leaves the aggregation bytes null and
 * the wrapper query empty.
 */
package io.prestosql.elasticsearch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.predicate.TupleDomain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

public final class ElasticsearchTableHandle
        implements ConnectorTableHandle
{
    private final String schema;
    private final String index;
    /**
     * TupleDomain.all() means no constraint; the metadata's getTableHandle starts with it.
     */
    private final TupleDomain<ColumnHandle> constraint;
    private final Optional<String> query;
    /**
     * Empty when no limit has been pushed down.
     */
    private final OptionalLong limit;
    private final Optional<List<String>> groupingSets;
    private final Optional<TupleDomain<ColumnHandle>> orConstraint;
    /**
     * Null means no aggregation was pushed down.
     */
    private final byte[] aggregationBuilderBytes;
    private final Optional<String> wrapperQuery;

    public ElasticsearchTableHandle(
            String schema,
            String index,
            TupleDomain<ColumnHandle> constraint,
            Optional<String> query,
            OptionalLong limit,
            Optional<List<String>> groupingSets,
            Optional<TupleDomain<ColumnHandle>> orConstraint)
    {
        this(schema, index, constraint, query, limit, groupingSets, orConstraint, null, Optional.empty());
    }

    /**
     * @param groupingSets the group-by columns of a pushed-down aggregation
     * @param orConstraint column domains of which one at least must hold
     * @param aggregationBuilderBytes a pushed-down aggregation, as its AggregationBuilder is written to a stream, or null
     * @param wrapperQuery a pushed-down query in JSON
     */
    @JsonCreator
    public ElasticsearchTableHandle(
            @JsonProperty("schema") String schema,
            @JsonProperty("index") String index,
            @JsonProperty("constraint") TupleDomain<ColumnHandle> constraint,
            @JsonProperty("query") Optional<String> query,
            @JsonProperty("limit") OptionalLong limit,
            @JsonProperty("groupingSets") Optional<List<String>> groupingSets,
            @JsonProperty("orConstraint") Optional<TupleDomain<ColumnHandle>> orConstraint,
            @JsonProperty("aggregationBuilderBytes") byte[] aggregationBuilderBytes,
            @JsonProperty("wrapperQuery") Optional<String> wrapperQuery)
    {
        // A null Optional is rejected; absence must be passed as Optional.empty() or
        // OptionalLong.empty().
        this.schema = Objects.requireNonNull(schema, "schema is null");
        this.index = Objects.requireNonNull(index, "index is null");
        this.constraint = Objects.requireNonNull(constraint, "constraint is null");
        this.query = Objects.requireNonNull(query, "query is null");
        this.limit = Objects.requireNonNull(limit, "limit is null");
        this.groupingSets = Objects.requireNonNull(groupingSets, "groupingSets is null");
        this.orConstraint = Objects.requireNonNull(orConstraint, "orConstraint is null");
        // Not null-checked, unlike every other argument, because null is its normal empty value.
        this.aggregationBuilderBytes = aggregationBuilderBytes;
        this.wrapperQuery = Objects.requireNonNull(wrapperQuery, "wrapperQuery is null");
    }

    @JsonProperty
    public String getSchema()
    {
        return schema;
    }

    @JsonProperty
    public String getIndex()
    {
        return index;
    }

    @JsonProperty
    public TupleDomain<ColumnHandle> getConstraint()
    {
        return constraint;
    }

    @JsonProperty
    public Optional<String> getQuery()
    {
        return query;
    }

    @JsonProperty
    public OptionalLong getLimit()
    {
        return limit;
    }

    @JsonProperty
    public Optional<List<String>> getGroupingSets()
    {
        return groupingSets;
    }

    @JsonProperty
    public Optional<TupleDomain<ColumnHandle>> getOrConstraint()
    {
        return orConstraint;
    }

    @JsonProperty
    public byte[] getAggregationBuilderBytes()
    {
        // Returns the stored array itself, not a copy, and may return null; a caller that changes
        // the array changes this handle.
        return aggregationBuilderBytes;
    }

    @JsonProperty
    public Optional<String> getWrapperQuery()
    {
        return wrapperQuery;
    }

    @Override
    public String toString()
    {
        // Joins index, constraint, limit and wrapper query with only a colon after the index. An
        // empty wrapper query adds nothing, and the limit prints in OptionalLong's own form, such
        // as OptionalLong.empty.
        return index + ":" + constraint + limit + wrapperQuery.orElse("");
    }
}
