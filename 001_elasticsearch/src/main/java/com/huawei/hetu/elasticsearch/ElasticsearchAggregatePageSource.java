/*
 * Reads the result of an Elasticsearch aggregation query as Presto pages, with one row per bucket.
 * The constructor decodes a serialized aggregation builder, builds the search query, runs the
 * first search and wraps its response in a bucket iterator. getNextPage drains that iterator,
 * taking each column either from the bucket's sub-aggregation results or from its composite key,
 * and writes it through a per-column decoder. For composite aggregations the iterator fetches
 * further bucket pages with the last after-key until an empty page or the row limit; other
 * aggregation kinds stop after the first response. Static helpers pick decoders by column type,
 * flatten row fields, unwrap metric values and deserialize the builder through a fixed registry.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;
import com.huawei.hetu.elasticsearch.decoder.HetuArrayDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuBigintDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuBooleanDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuDoubleDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuIdColumnDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuIntegerDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuIpAddressDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuRealDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuRowDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuScoreColumnDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuSmallintDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuSourceColumnDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuTimestampDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuTinyintDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuVarbinaryDecoder;
import com.huawei.hetu.elasticsearch.decoder.HetuVarcharDecoder;

import io.airlift.log.Logger;
import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.ElasticsearchSplit;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.Page;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.type.ArrayType;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.BooleanType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.IntegerType;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.RowType;
import io.prestosql.spi.type.SmallintType;
import io.prestosql.spi.type.TimestampType;
import io.prestosql.spi.type.TinyintType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarbinaryType;
import io.prestosql.spi.type.VarcharType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.ParsedMin;
import org.elasticsearch.search.aggregations.metrics.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ValueCountAggregationBuilder;

public class ElasticsearchAggregatePageSource
        implements ConnectorPageSource
{
    private static final Logger LOG = Logger.get(ElasticsearchAggregatePageSource.class);

    /**
     * One decoder per column, in the same order as columns and columnBuilders, so index i links
     * all three.
     */
    private final List<HetuDecoder> decoders;
    private final Optional<AggregationBuilder> aggregationBuilder;
    private final SearchAggregationIterator iterator;
    /**
     * Refilled row by row in getNextPage; each builder is swapped for a fresh one of the same kind
     * once its block has been built into a page.
     */
    private final BlockBuilder[] columnBuilders;
    private final List<ElasticsearchColumnHandle> columns;
    private long totalBytes;
    private long readTimeNanos;
    /**
     * Set only by the zero-column path of getNextPage, which consumes every bucket in one call.
     */
    private boolean finished;

    public ElasticsearchAggregatePageSource(
            HetuElasticsearchClient client,
            ConnectorSession session,
            ElasticsearchTableHandle table,
            ElasticsearchSplit split,
            List<ElasticsearchColumnHandle> columns)
    {
        Objects.requireNonNull(client, "client is null");
        Objects.requireNonNull(columns, "columns is null");
        this.columns = ImmutableList.copyOf(columns);

        this.decoders = createDecoders(session, columns);
        // A request for the SOURCE built-in column lifts the field restriction: the search below
        // then gets Optional.empty() instead of the list of required fields.
        boolean needAllFields = columns.stream().map(ElasticsearchColumnHandle::getName)
                .anyMatch(Predicate.isEqual(HetuBuiltinColumns.SOURCE.getName()));
        // Collects the dotted paths of every TIMESTAMP leaf, including ones nested in row columns,
        // and passes them to the search as document fields.
        List<String> documentFields = flattenFields(columns).entrySet().stream()
                .filter(entry -> entry.getValue().equals(TimestampType.TIMESTAMP))
                .map(Map.Entry::getKey)
                .collect(ImmutableList.toImmutableList());
        // Each builder starts with an expected capacity of one entry and grows as buckets are
        // decoded.
        columnBuilders = columns.stream().map(ElasticsearchColumnHandle::getType).map(type -> type.createBlockBuilder(null, 1)).toArray(BlockBuilder[]::new);
        // Built-in column names are dropped because they are not document fields to request.
        List<String> requiredFields = columns.stream().map(ElasticsearchColumnHandle::getName).filter(name -> !HetuBuiltinColumns.NAMES.contains(name)).collect(Collectors.toList());
        // Results are sorted by _doc unless the table carries an explicit query, in which case no
        // sort is sent.
        Optional<String> sort = Optional.of("_doc");
        if (table.getQuery().isPresent()) {
            sort = Optional.empty();
        }
        // The first search runs here in the constructor, so its time is counted in readTimeNanos
        // before any page is requested.
        long start = System.nanoTime();
        this.aggregationBuilder = Optional.of(getAggregationBuilder(table.getAggregationBuilderBytes()));
        QueryBuilder query = HetuElasticsearchQueryBuilder.buildSearchQuery(session,
                table.getConstraint().transform(ElasticsearchColumnHandle.class::cast),
                table.getQuery(),
                table.getOrConstraint(),
                table.getWrapperQuery());
        // The same query, builder, fields and sort are handed to the iterator below so that
        // follow-up bucket requests repeat this search with only the after-key changed.
        SearchResponse searchResponse = client.beginAggregationSearch(table.getIndex(),
                query,
                this.aggregationBuilder,
                needAllFields ? Optional.empty() : Optional.of(requiredFields),
                documentFields,
                sort,
                table.getLimit());
        readTimeNanos += System.nanoTime() - start;

        iterator = new SearchAggregationIterator(
                client,
                () -> searchResponse,
                table.getLimit(),
                table.getIndex(),
                query,
                this.aggregationBuilder,
                needAllFields ? Optional.empty() : Optional.of(requiredFields),
                documentFields,
                sort);
    }

    @Override
    public long getCompletedBytes()
    {
        return 0;
    }

    @Override
    public long getReadTimeNanos()
    {
        // Adds the constructor's first-search time to the time the iterator spends fetching later
        // bucket pages.
        return readTimeNanos + iterator.getReadTimeNanos();
    }

    @Override
    public boolean isFinished()
    {
        // With no columns, finished marks that every bucket has been counted; otherwise the source
        // is done once the iterator has no more buckets.
        return finished || !iterator.hasNext();
    }

    @Override
    public Page getNextPage()
    {
        // With no columns there is nothing to decode, so all remaining buckets are counted and
        // returned as a single page that holds only a position count.
        if (columnBuilders.length == 0) {
            int count = 0;
            while (iterator.hasNext()) {
                iterator.next();
                count++;
            }
            finished = true;
            return new Page(count);
        }

        // Rows are added until the summed size of all column builders reaches 1 MiB (1,048,576
        // bytes) or the buckets run out. For example, at about 100 bytes per row a page closes
        // after roughly 10,486 rows. The size is recomputed after each bucket, so the last row can
        // push a page a little past the limit.
        for (long size = 0; size < 1024 * 1024 && iterator.hasNext(); size = Arrays.stream(columnBuilders).mapToLong(Block::getSizeInBytes).sum()) {
            MultiBucketsAggregation.Bucket parsedBucket = iterator.next();
            Map<String, Object> groupOnCols = new HashMap<>();
            // Only composite buckets carry a key map of group-by values; for any other bucket kind
            // the map stays empty, so group-by columns read null.
            if (parsedBucket instanceof ParsedComposite.ParsedBucket) {
                groupOnCols = ((ParsedComposite.ParsedBucket) parsedBucket).getKey();
            }
            Map<String, Aggregation> aggregation = parsedBucket.getAggregations().asMap();

            for (int i = 0; i < decoders.size(); i++) {
                String field = columns.get(i).getName();
                // aggregate result columns come from the bucket's sub-aggregations, group-by columns from the bucket key
                if (columns.get(i).getExpression().isPresent() && columns.get(i).getExpression().get().contains("_hetu_column_")) {
                    // The supplier is evaluated by the decoder, so getField unwraps the metric
                    // aggregation found under the column name.
                    decoders.get(i).decode(parsedBucket, () -> getField(aggregation, field), columnBuilders[i]);
                } else {
                    // A copy is needed because groupOnCols is reassigned above and a lambda may
                    // only capture effectively final locals.
                    Map<String, Object> finalGroupOnCols = groupOnCols;
                    decoders.get(i).decode(parsedBucket, () -> getField(finalGroupOnCols, field), columnBuilders[i]);
                }
            }
        }
        Block[] blocks = new Block[columnBuilders.length];
        // Building a block freezes the rows gathered so far; the new builder of the same kind
        // keeps later pages from sharing entries with this one.
        for (int i = 0; i < columnBuilders.length; i++) {
            blocks[i] = columnBuilders[i].build();
            columnBuilders[i] = columnBuilders[i].newBlockBuilderLike(null);
        }
        return new Page(blocks);
    }

    @Override
    public long getSystemMemoryUsage()
    {
        return 0;
    }

    @Override
    public void close()
    {
        // Only clears the scroll context, if one was opened; nothing else is held here.
        iterator.close();
    }

    /**
     * Walks the buckets of the "groupBy" aggregation across one or more search responses and stops
     * at the row limit. It pages onward only for composite aggregations, using their after-key.
     */
    private static class SearchAggregationIterator
            extends AbstractIterator<MultiBucketsAggregation.Bucket>
    {
        private final HetuElasticsearchClient client;
        private final Supplier<SearchResponse> first;
        private final OptionalLong limit;
        private final Optional<AggregationBuilder> aggregationBuilder;
        /**
         * Replaced by reset on each response; multiBuckets is the same aggregation object viewed
         * as a bucket list.
         */
        private Aggregations aggregations;
        private Aggregation aggregation;
        private MultiBucketsAggregation multiBuckets;
        /**
         * The composite after-key from the latest response, sent with the next bucket request so
         * the server continues after it.
         */
        private Map<String, Object> afterKey;
        private String scrollId;
        private final String index;
        private final QueryBuilder query;
        private final Optional<List<String>> fields;
        private final List<String> documentFields;
        private final Optional<String> sort;
        /**
         * Index of the next bucket to return within the current multiBuckets list; reset sets it
         * back to 0.
         */
        private int currentPosition;
        private long readTimeNanos;
        /**
         * Buckets returned so far across all responses, compared with limit so the total never
         * exceeds it.
         */
        private long totalRecordCount;

        public SearchAggregationIterator(
                HetuElasticsearchClient client,
                Supplier<SearchResponse> first,
                OptionalLong limit,
                String index,
                QueryBuilder query,
                Optional<AggregationBuilder> aggregationBuilder,
                Optional<List<String>> fields,
                List<String> documentFields,
                Optional<String> sort)
        {
            this.client = client;
            this.first = first;
            this.limit = limit;
            this.totalRecordCount = 0L;
            this.index = index;
            this.query = query;
            this.aggregationBuilder = aggregationBuilder;
            this.fields = fields;
            this.documentFields = documentFields;
            this.sort = sort;
        }

        public long getReadTimeNanos()
        {
            return readTimeNanos;
        }

        @Override
        protected MultiBucketsAggregation.Bucket computeNext()
        {
            // The limit check comes first, so with a limit of 10 the eleventh call ends iteration
            // without sending another request.
            if (limit.isPresent() && totalRecordCount == limit.getAsLong()) {
                return endOfData();
            }
            // No scroll id has been recorded yet, so the first response is loaded from the
            // supplier.
            if (scrollId == null) {
                long start = System.nanoTime();
                SearchResponse response = first.get();
                readTimeNanos += System.nanoTime() - start;
                reset(response);
            }
            else if (currentPosition == multiBuckets.getBuckets().size()) {
                long start = System.nanoTime();
                if (!(aggregationBuilder.get() instanceof CompositeAggregationBuilder)) {
                    return endOfData();
                }
                SearchResponse response = client.nextBuckets(
                        index,
                        query,
                        aggregationBuilder.map(CompositeAggregationBuilder.class::cast),
                        fields,
                        documentFields,
                        sort,
                        limit,
                        afterKey);
                readTimeNanos += System.nanoTime() - start;
                reset(response);
            }
            // An empty page, whether first or fetched, ends iteration; this is how composite
            // paging finishes.
            if (currentPosition == multiBuckets.getBuckets().size()) {
                return endOfData();
            }
            MultiBucketsAggregation.Bucket bucket = multiBuckets.getBuckets().get(currentPosition);
            currentPosition++;
            totalRecordCount++;
            return bucket;
        }

        /**
         * Records the scroll id and, when the response holds a "groupBy" aggregation, takes its
         * buckets as the current list and, for a composite result, its after-key. The position
         * always restarts at 0.
         */
        private void reset(SearchResponse response)
        {
            scrollId = response.getScrollId();
            aggregations = response.getAggregations();
            if (aggregations != null && aggregations.asMap().containsKey("groupBy")) {
                aggregation = aggregations.get("groupBy");
                multiBuckets = (MultiBucketsAggregation) aggregation;
                if (aggregation instanceof ParsedComposite) {
                    afterKey = ((ParsedComposite) aggregation).afterKey();
                }
            }
            currentPosition = 0;
        }

        /**
         * Errors while clearing the scroll are logged at debug level and swallowed so that closing
         * the page source does not fail.
         */
        public void close()
        {
            if (scrollId != null) {
                try {
                    client.clearScroll(scrollId);
                }
                catch (Exception e) {
                    LOG.debug("Error clearing scroll", e);
                }
            }
        }
    }

    /**
     * Resolves a column value from a key or aggregation map. Metric aggregations of type
     * value_count, min, max, sum or avg are unwrapped to their numeric value, and any other
     * aggregation is returned as is. When the name is absent, entries prefixed with "name." are
     * gathered into a nested map, for example field "a" with keys "a.b" and "a.c" gives {"b",
     * "c"}. Only the first prefix is removed, so "a.b.c" becomes "b.c".
     */
    public static Object getField(Map<String, ?> document, String field)
    {
        Object value = document.get(field);
        if (value instanceof Aggregation) {
            switch (((Aggregation) value).getType()) {
                case "value_count":
                    return ((ParsedValueCount) value).getValue();
                case "min":
                    return ((ParsedMin) value).getValue();
                case "max":
                    return ((ParsedMax) value).getValue();
                case "sum":
                    return ((ParsedSum) value).getValue();
                case "avg":
                    return ((ParsedAvg) value).getValue();
            }
            return value;
        }
        if (value == null) {
            Map<String, Object> result = new HashMap<>();

            String prefix = field + ".";

            for (Map.Entry<String, ?> entry : document.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(prefix)) {
                    result.put(key.substring(prefix.length()), entry.getValue());
                }
            }

            // If no prefixed keys matched, the method falls through and returns the null looked up
            // above.
            if (!result.isEmpty()) {
                return result;
            }
        }

        return value;
    }

    /**
     * Maps each leaf field path to its type. Row columns are expanded recursively, so a column
     * "loc" of ROW(ts TIMESTAMP, n BIGINT) gives "loc.ts" as TIMESTAMP and "loc.n" as BIGINT.
     */
    static Map<String, Type> flattenFields(List<ElasticsearchColumnHandle> columns)
    {
        Map<String, Type> result = new HashMap<>();

        for (ElasticsearchColumnHandle column : columns) {
            flattenFields(result, column.getName(), column.getType());
        }
        return result;
    }

    private static void flattenFields(Map<String, Type> result, String fieldName, Type type)
    {
        if (type instanceof RowType) {
            for (RowType.Field field : ((RowType) type).getFields()) {
                // Row fields must be named; an unnamed field makes Optional.get throw.
                flattenFields(result, appendPath(fieldName, field.getName().get()), field.getType());
            }
        }
        else {
            result.put(fieldName, type);
        }
    }

    /**
     * Built-in columns ID, SCORE and SOURCE are matched by name before any type is considered; all
     * other columns get a decoder chosen by type.
     */
    static List<HetuDecoder> createDecoders(ConnectorSession session, List<ElasticsearchColumnHandle> columns)
    {
        return columns.stream().map(column -> {
            if (column.getName().equals(HetuBuiltinColumns.ID.getName())) {
                return new HetuIdColumnDecoder();
            }
            if (column.getName().equals(HetuBuiltinColumns.SCORE.getName())) {
                return new HetuScoreColumnDecoder();
            }
            if (column.getName().equals(HetuBuiltinColumns.SOURCE.getName())) {
                return new HetuSourceColumnDecoder();
            }

            return createDecoder(session, column.getName(), column.getType());
        }).collect(ImmutableList.toImmutableList());
    }

    /**
     * Primitive types are matched with equals against the unparameterized type constants, so for
     * example a bounded varchar(10) is not equal to VARCHAR and falls through to the exception.
     * Arrays and rows recurse; row children get dotted paths, while array elements keep the
     * array's own path.
     */
    private static HetuDecoder createDecoder(ConnectorSession session, String path, Type type)
    {
        if (type.equals(VarcharType.VARCHAR)) {
            return new HetuVarcharDecoder(path);
        }
        if (type.equals(VarbinaryType.VARBINARY)) {
            return new HetuVarbinaryDecoder(path);
        }
        if (type.equals(TimestampType.TIMESTAMP)) {
            return new HetuTimestampDecoder(session, path);
        }
        if (type.equals(BooleanType.BOOLEAN)) {
            return new HetuBooleanDecoder(path);
        }
        if (type.equals(DoubleType.DOUBLE)) {
            return new HetuDoubleDecoder(path);
        }
        if (type.equals(RealType.REAL)) {
            return new HetuRealDecoder(path);
        }
        if (type.equals(TinyintType.TINYINT)) {
            return new HetuTinyintDecoder(path);
        }
        if (type.equals(SmallintType.SMALLINT)) {
            return new HetuSmallintDecoder(path);
        }
        if (type.equals(IntegerType.INTEGER)) {
            return new HetuIntegerDecoder(path);
        }
        if (type.equals(BigintType.BIGINT)) {
            return new HetuBigintDecoder(path);
        }
        if (type instanceof ArrayType) {
            Type elementType = ((ArrayType) type).getElementType();
            return new HetuArrayDecoder(path, createDecoder(session, path, elementType));
        }
        if (type instanceof RowType) {
            List<RowType.Field> fields = ((RowType) type).getFields();
            return new HetuRowDecoder(path, fields.stream().map(field -> field.getName().get()).collect(ImmutableList.toImmutableList()),
                    fields.stream().map(field -> createDecoder(session, appendPath(path, field.getName().get()), field.getType())).collect(ImmutableList.toImmutableList()));
        }
        // IP addresses are recognised by the base name of the type signature rather than by a type
        // constant.
        if ("ipaddress".equals(type.getTypeSignature().getBase())) {
            return new HetuIpAddressDecoder(path, type);
        }

        throw new UnsupportedOperationException("Type not supported: " + type);
    }

    /**
     * Joins path segments with a dot, leaving out the dot for an empty base: ("", "x") gives "x"
     * and ("a", "b") gives "a.b".
     */
    private static String appendPath(String base, String element)
    {
        if (base.isEmpty()) {
            return element;
        }

        return base + "." + element;
    }

    /**
     * Turns the builder bytes stored in the table handle back into an AggregationBuilder. Every
     * named writeable in the bytes, including nested sub-aggregations and queries, must be
     * registered in getNamedWritableRegistry for it to be read. An IOException is rethrown as a
     * query-failure PrestoException.
     */
    public static AggregationBuilder getAggregationBuilder(byte[] bytes)
    {
        // The bytes are copied into a BytesStreamOutput so they can be read back through the
        // library's StreamInput.
        BytesStreamOutput streamOutput = new BytesStreamOutput();
        streamOutput.writeBytes(bytes, 0, bytes.length);

        try (StreamInput streamInput = new NamedWriteableAwareStreamInput(streamOutput.bytes().streamInput(), getNamedWritableRegistry())) {
            return streamInput.readNamedWriteable(AggregationBuilder.class);
        }
        catch (IOException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, "Failed while converting bytes to aggregation builder");
        }
    }

    /**
     * Builds a new registry on each call with seven aggregation kinds (composite, filters, sum,
     * avg, min, max, value_count) and the match_all query, each paired with the constructor that
     * reads it from a stream.
     */
    public static NamedWriteableRegistry getNamedWritableRegistry()
    {
        List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, CompositeAggregationBuilder.NAME, CompositeAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, FiltersAggregationBuilder.NAME, FiltersAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, SumAggregationBuilder.NAME, SumAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, AvgAggregationBuilder.NAME, AvgAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, MinAggregationBuilder.NAME, MinAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, MaxAggregationBuilder.NAME, MaxAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(AggregationBuilder.class, ValueCountAggregationBuilder.NAME, ValueCountAggregationBuilder::new));
        entries.add(new NamedWriteableRegistry.Entry(QueryBuilder.class, MatchAllQueryBuilder.NAME, MatchAllQueryBuilder::new));
        return new NamedWriteableRegistry(entries);
    }
}
