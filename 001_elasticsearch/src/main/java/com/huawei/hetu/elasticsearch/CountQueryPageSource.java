/*
 * Answers a scan that reads no columns. It asks Elasticsearch how many documents in the split's
 * index and shard match the same query a normal scan would use. It then emits column-less pages
 * that carry only a row count until that number is used up.
 */
package com.huawei.hetu.elasticsearch;

import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchSplit;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.Page;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;

/**
 * A scan with no columns: pages of the right number of rows, counted by Elasticsearch.
 */
public class CountQueryPageSource
        implements ConnectorPageSource
{
    private static final int BATCH_SIZE = 10_000;

    /**
     * Rows still to emit; isFinished turns true at zero, so a count of zero finishes the source at
     * once.
     */
    private long remaining;

    public CountQueryPageSource(HetuElasticsearchClient client, ConnectorSession session, ElasticsearchTableHandle table, ElasticsearchSplit split)
    {
        long count = client.count(
                split.getIndex().orElse(table.getIndex()),
                split.getShard(),
                HetuElasticsearchQueryBuilder.buildSearchQuery(session,
                        table.getConstraint().transform(ElasticsearchColumnHandle.class::cast),
                        table.getQuery(),
                        table.getOrConstraint(),
                        table.getWrapperQuery()));
        // A table limit caps the count, e.g. 25,000 matches with limit 100 gives 100 rows.
        this.remaining = Math.min(count, table.getLimit().orElse(Long.MAX_VALUE));
    }

    @Override
    public long getCompletedBytes()
    {
        return 0;
    }

    @Override
    public long getReadTimeNanos()
    {
        return 0;
    }

    @Override
    public boolean isFinished()
    {
        return remaining == 0;
    }

    @Override
    public Page getNextPage()
    {
        // The cast cannot overflow because the batch is at most 10,000; e.g. 25,000 rows come out
        // as pages of 10,000, 10,000 and 5,000.
        int batch = (int) Math.min(BATCH_SIZE, remaining);
        remaining -= batch;
        return new Page(batch);
    }

    @Override
    public long getSystemMemoryUsage()
    {
        return 0;
    }

    @Override
    public void close()
    {
    }
}
