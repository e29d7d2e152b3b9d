/*
 * Translates the engine's pushed-down predicates into Elasticsearch query builders, and builds the
 * delete request and update script for row-level writes. Per-column domains become non-scoring
 * filter clauses, and the OR constraint becomes one nested bool whose should clauses are
 * alternatives. A query string or raw JSON wrapper query becomes a scoring must clause. Domain
 * values are converted by toValue from the engine's storage form.
 */
package com.huawei.hetu.elasticsearch;

import io.airlift.slice.Slice;
import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.predicate.Domain;
import io.prestosql.spi.predicate.Range;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.TimestampType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public final class HetuElasticsearchQueryBuilder
{
    private HetuElasticsearchQueryBuilder()
    {
    }

    public static QueryBuilder buildSearchQuery(ConnectorSession session, TupleDomain<ElasticsearchColumnHandle> constraint, Optional<String> query, Optional<TupleDomain<ColumnHandle>> orConstraint, Optional<String> wrapperQuery)
    {
        if (constraint.isNone()) {
            // A none constraint can match no row, so the query excludes every document.
            return new BoolQueryBuilder().mustNot(new MatchAllQueryBuilder());
        }
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
        for (Map.Entry<ElasticsearchColumnHandle, Domain> entry : constraint.getDomains().get().entrySet()) {
            if (!entry.getValue().isAll()) {
                queryBuilder.filter(buildPredicate(session, entry.getKey(), entry.getValue()));
            }
        }
        // Example: an OR over b = 2 and c = 3 gives bool(should: [term b 2, term c 3]) inside a
        // filter; a bool with only should clauses needs at least one of them to match.
        Optional<Map<ColumnHandle, Domain>> orDomains = orConstraint.flatMap(TupleDomain::getDomains).filter(domains -> !domains.isEmpty());
        if (orDomains.isPresent()) {
            BoolQueryBuilder orBuilder = new BoolQueryBuilder();
            orDomains.get().forEach((column, domain) -> orBuilder.should(buildPredicate(session, (ElasticsearchColumnHandle) column, domain)));
            queryBuilder.filter(orBuilder);
        }
        query.ifPresent(queryString -> queryBuilder.must(new QueryStringQueryBuilder(queryString)));
        wrapperQuery.ifPresent(json -> queryBuilder.must(QueryBuilders.wrapperQuery(json)));
        // With no clauses at all, e.g. no constraint, OR constraint or query, every document
        // matches.
        return queryBuilder.hasClauses() ? queryBuilder : new MatchAllQueryBuilder();
    }

    public static DeleteByQueryRequest buildDeleteRequest(String index, String id)
    {
        // Refreshing after the delete makes the removal visible to the next search.
        return new DeleteByQueryRequest(index)
                .setQuery(new TermQueryBuilder("_id", id))
                .setRefresh(true);
    }

    public static String createUpdateScript(List<String> assignments)
    {
        StringBuilder script = new StringBuilder();
        for (String field : assignments) {
            // Example: [a, b] gives ctx._source['a'] = params['a'];ctx._source['b'] =
            // params['b'];, so each value must be passed as a parameter with the field's name.
            script.append("ctx._source['").append(field).append("'] = params['").append(field).append("'];");
        }
        return script.toString();
    }

    private static QueryBuilder buildPredicate(ConnectorSession session, ElasticsearchColumnHandle column, Domain domain)
    {
        Type type = column.getType();
        String field = column.getName();
        // A VARCHAR column with a multi-field is queried on that sub-field, e.g. title with
        // multi-field raw is queried as title.raw.
        if (type.equals(VarcharType.VARCHAR) && column.getMultiFieldName().isPresent()) {
            field = field + "." + column.getMultiFieldName().get();
        }
        // Matches documents that lack the field; used for the null part of the domain.
        QueryBuilder missing = new BoolQueryBuilder().mustNot(QueryBuilders.existsQuery(field));
        if (domain.isOnlyNull()) {
            return missing;
        }
        BoolQueryBuilder builder = new BoolQueryBuilder();
        // Each range is one alternative; e.g. x IN (1, 5) OR x > 10 gives two term queries and one
        // range query with an exclusive lower bound.
        for (Range range : domain.getRanges()) {
            if (range.isSingleValue()) {
                builder.should(QueryBuilders.termQuery(field, toValue(session, type, range.getSingleValue())));
            }
            else if (range.isAll()) {
                builder.should(QueryBuilders.existsQuery(field));
            }
            else {
                RangeQueryBuilder rangeBuilder = QueryBuilders.rangeQuery(field);
                if (range.getLow().isPresent()) {
                    rangeBuilder.from(toValue(session, type, range.getLow().get()), range.isLowInclusive());
                }
                if (range.getHigh().isPresent()) {
                    rangeBuilder.to(toValue(session, type, range.getHigh().get()), range.isHighInclusive());
                }
                builder.should(rangeBuilder);
            }
        }
        if (domain.isNullAllowed()) {
            builder.should(missing);
        }
        return builder;
    }

    private static Object toValue(ConnectorSession session, Type type, Object value)
    {
        // Varchar values arrive as slices and are sent as UTF-8 strings.
        if (value instanceof Slice) {
            return ((Slice) value).toStringUtf8();
        }
        if (type.equals(RealType.REAL)) {
            // REAL values are held as float bits in the low 32 bits of a number; e.g. the bits of
            // 1.5f turn back into 1.5.
            return Float.intBitsToFloat(((Number) value).intValue());
        }
        if (type.equals(TimestampType.TIMESTAMP)) {
            // Timestamps are epoch milliseconds, rendered as a local date-time in the session zone
            // under legacy semantics and in UTC otherwise; ISO_DATE_TIME omits a zero fraction of
            // a second.
            ZoneId zone = session.isLegacyTimestamp() ? ZoneId.of(session.getTimeZoneKey().getId()) : ZoneOffset.UTC;
            return LocalDateTime.ofInstant(Instant.ofEpochMilli((Long) value), zone).format(DateTimeFormatter.ISO_DATE_TIME);
        }
        return value;
    }
}
