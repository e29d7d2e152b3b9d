/*
 * Splits an Elasticsearch table scan into units of work for the engine. A scan with pushed-down
 * grouping sets or aggregation becomes a single split with no shard, address or index. Any other
 * scan becomes one split per search shard reported by the client for the table's index.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.prestosql.elasticsearch.ElasticsearchSplit;
import io.prestosql.elasticsearch.ElasticsearchSplitManager;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorSplitManager;
import io.prestosql.spi.connector.ConnectorSplitSource;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTransactionHandle;
import io.prestosql.spi.connector.FixedSplitSource;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class HetuElasticsearchSplitManager
        extends ElasticsearchSplitManager
{
    private final HetuElasticsearchClient client;

    @Inject
    public HetuElasticsearchSplitManager(HetuElasticsearchClient elasticsearchClient)
    {
        super(elasticsearchClient);
        // The same client is also kept here because getSplits calls it directly to list shards.
        this.client = elasticsearchClient;
    }

    @Override
    public ConnectorSplitSource getSplits(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorTableHandle table,
            ConnectorSplitManager.SplitSchedulingStrategy splitSchedulingStrategy)
    {
        ElasticsearchTableHandle tableHandle = (ElasticsearchTableHandle) table;
        // With aggregation pushed into the table handle, a single split with all three fields
        // empty means the aggregated request runs once, not once per shard.
        if (tableHandle.getGroupingSets().isPresent() || tableHandle.getAggregationBuilderBytes() != null) {
            return new FixedSplitSource(ImmutableList.of(new ElasticsearchSplit(Optional.empty(), Optional.empty(), Optional.empty())));
        }
        // Each split carries its shard id, node address and index name; if no shards are returned,
        // the source has no splits.
        List<ElasticsearchSplit> splits = client.getSearchShards(tableHandle.getIndex())
                .stream()
                .map(shard -> new ElasticsearchSplit(Optional.of(shard.getId()), Optional.of(shard.getAddress()), Optional.of(shard.getIndex())))
                .collect(ImmutableList.toImmutableList());
        return new FixedSplitSource(splits);
    }
}
