/*
 * Runs a scroll search on the split's shard with the table's pushed-down predicates, query string
 * and limit. Each hit becomes one row, filled by handing the hit to the decoder of each requested
 * column. The constructor issues the first search, and a private iterator fetches further scroll
 * pages on demand, so isFinished and getNextPage can both make network calls. Decoders, block
 * builders and columns share one index order, and close releases the server-side scroll context.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;
import com.huawei.hetu.elasticsearch.decoder.HetuDecoder;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchSplit;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.type.TimestampType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * The scan of a split: a scroll over the shard's hits that match the table's query, decoded into the columns.
 */
public class HetuElasticsearchPageSource
        implements ConnectorPageSource
{
    private final List<HetuDecoder> decoders;
    private final SearchHitIterator iterator;
    private final BlockBuilder[] columnBuilders;
    private final List<ElasticsearchColumnHandle> columns;

    public HetuElasticsearchPageSource(HetuElasticsearchClient client, ConnectorSession session, ElasticsearchTableHandle table, ElasticsearchSplit split, List<ElasticsearchColumnHandle> columns)
    {
        Objects.requireNonNull(client, "client is null");
        this.columns = ImmutableList.copyOf(Objects.requireNonNull(columns, "columns is null"));
        this.decoders = ElasticsearchAggregatePageSource.createDecoders(session, columns);
        this.columnBuilders = columns.stream().map(column -> column.getType().createBlockBuilder(null, 1)).toArray(BlockBuilder[]::new);

        // Selecting _source needs the whole document, so no source filtering is applied in that
        // case.
        boolean needAllFields = columns.stream().anyMatch(column -> column.getName().equals(HetuBuiltinColumns.SOURCE.getName()));
        // With only built-in columns selected this list is empty, and the search fetches no source
        // at all, e.g. for SELECT _id.
        List<String> requiredFields = columns.stream()
                .map(ElasticsearchColumnHandle::getName)
                .filter(name -> !HetuBuiltinColumns.NAMES.contains(name))
                .collect(ImmutableList.toImmutableList());
        List<String> documentFields = ElasticsearchAggregatePageSource.flattenFields(columns).entrySet().stream()
                .filter(entry -> entry.getValue().equals(TimestampType.TIMESTAMP))
                .map(Map.Entry::getKey)
                .collect(ImmutableList.toImmutableList());
        QueryBuilder query = HetuElasticsearchQueryBuilder.buildSearchQuery(session,
                table.getConstraint().transform(ElasticsearchColumnHandle.class::cast),
                table.getQuery(),
                table.getOrConstraint(),
                table.getWrapperQuery());
        // Without a query string, hits are sorted by _doc; with one, no sort is passed and
        // Elasticsearch's default order applies. The limit also caps the first page size.
        SearchResponse first = client.beginSearch(
                split.getIndex().orElse(table.getIndex()),
                split.getShard(),
                query,
                needAllFields ? Optional.empty() : Optional.of(requiredFields),
                documentFields,
                table.getQuery().isPresent() ? Optional.empty() : Optional.of("_doc"),
                table.getLimit());
        this.iterator = new SearchHitIterator(client, first, table.getLimit());
    }

    @Override
    public long getCompletedBytes()
    {
        return 0;
    }

    @Override
    public long getReadTimeNanos()
    {
        // Counts only the time spent in scroll continuations; the first search in the constructor
        // is not included.
        return iterator.readTimeNanos;
    }

    @Override
    public boolean isFinished()
    {
        // hasNext may run computeNext and so fetch the next scroll page.
        return !iterator.hasNext();
    }

    @Override
    public Page getNextPage()
    {
        int count = 0;
        // Rows are added until the builders together hold at least 1 MiB or the hits run out. The
        // size is summed after each row, so a page can overshoot the threshold by one row.
        for (long size = 0; size < 1024 * 1024 && iterator.hasNext(); size = Arrays.stream(columnBuilders).mapToLong(Block::getSizeInBytes).sum()) {
            SearchHit hit = iterator.next();
            // Null when the search fetched no source; the supplier then hands the decoder null for
            // every field.
            Map<String, Object> document = hit.getSourceAsMap();
            for (int i = 0; i < decoders.size(); i++) {
                String field = columns.get(i).getName();
                decoders.get(i).decode(hit, () -> document == null ? null : ElasticsearchAggregatePageSource.getField(document, field), columnBuilders[i]);
            }
            count++;
        }
        Block[] blocks = new Block[columnBuilders.length];
        for (int i = 0; i < columnBuilders.length; i++) {
            blocks[i] = columnBuilders[i].build();
            // Fresh builders of the same type, so the next page starts empty.
            columnBuilders[i] = columnBuilders[i].newBlockBuilderLike(null);
        }
        // The row count is passed explicitly so that a page with no columns still reports its
        // rows.
        return new Page(count, blocks);
    }

    @Override
    public long getSystemMemoryUsage()
    {
        return 0;
    }

    @Override
    public void close()
    {
        iterator.close();
    }

    private static class SearchHitIterator
            extends AbstractIterator<SearchHit>
    {
        private final HetuElasticsearchClient client;
        private final OptionalLong limit;
        /**
         * The latest scroll response; position indexes its hits, and count totals the hits handed
         * out across all pages.
         */
        private SearchResponse response;
        private int position;
        private long count;
        private long readTimeNanos;

        SearchHitIterator(HetuElasticsearchClient client, SearchResponse first, OptionalLong limit)
        {
            this.client = client;
            this.response = first;
            this.limit = limit;
        }

        @Override
        protected SearchHit computeNext()
        {
            // With limit 5, the iterator ends after the fifth hit without requesting another page.
            if (limit.isPresent() && count == limit.getAsLong()) {
                return endOfData();
            }
            // The position > 0 test keeps an empty first response from triggering a scroll
            // request. E.g. a first page of 0 hits ends at once, while a page of 3 hits read up to
            // position 3 fetches the next page.
            if (position == response.getHits().getHits().length && position > 0) {
                long start = System.nanoTime();
                response = client.nextPage(response.getScrollId());
                readTimeNanos += System.nanoTime() - start;
                position = 0;
            }
            // An empty continuation page means the scroll is exhausted.
            if (position == response.getHits().getHits().length) {
                return endOfData();
            }
            count++;
            return response.getHits().getHits()[position++];
        }

        void close()
        {
            // Uses the scroll id of the latest response.
            if (response.getScrollId() != null) {
                client.clearScroll(response.getScrollId());
            }
        }
    }
}
