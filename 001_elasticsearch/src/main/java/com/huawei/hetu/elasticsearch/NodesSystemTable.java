/*
 * Exposes the cluster's nodes as the table system.nodes, one row per node with its id and HTTP
 * publish address; the rows are fetched from Elasticsearch each time the table is scanned.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.airlift.slice.Slices;
import io.prestosql.spi.Page;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.connector.ColumnMetadata;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorTableMetadata;
import io.prestosql.spi.connector.ConnectorTransactionHandle;
import io.prestosql.spi.connector.FixedPageSource;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.connector.SystemTable;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.type.VarcharType;

import java.util.Objects;

import javax.inject.Inject;

/**
 * The system table "nodes": the id and HTTP address of each node of the cluster.
 */
public class NodesSystemTable
        implements SystemTable
{
    /**
     * Column order here must match the block order in pageSource: id first, then address.
     */
    private static final ConnectorTableMetadata METADATA = new ConnectorTableMetadata(
            new SchemaTableName("system", "nodes"),
            ImmutableList.of(
                    ColumnMetadata.builder().setName("elasticsearch_node_id").setType(VarcharType.VARCHAR).build(),
                    ColumnMetadata.builder().setName("elasticsearch_node_address").setType(VarcharType.VARCHAR).build()));

    /**
     * Source of the node list, queried on every scan rather than cached.
     */
    private final HetuElasticsearchClient client;

    @Inject
    public NodesSystemTable(HetuElasticsearchClient client)
    {
        this.client = Objects.requireNonNull(client, "client is null");
    }

    @Override
    public ConnectorTableMetadata getTableMetadata()
    {
        return METADATA;
    }

    @Override
    public ConnectorPageSource pageSource(ConnectorTransactionHandle transactionHandle, ConnectorSession session, TupleDomain<Integer> constraint)
    {
        // Capacity 1 is only an initial size; the builders grow as nodes are written.
        BlockBuilder ids = VarcharType.VARCHAR.createBlockBuilder(null, 1);
        BlockBuilder addresses = VarcharType.VARCHAR.createBlockBuilder(null, 1);
        // Both builders get one entry per node in the same loop, so row i of each column describes
        // the same node.
        for (HetuElasticsearchClient.Node node : client.getNodes()) {
            VarcharType.VARCHAR.writeSlice(ids, Slices.utf8Slice(node.getId()));
            VarcharType.VARCHAR.writeSlice(addresses, Slices.utf8Slice(node.getAddress()));
        }
        // A single page whose row count comes from the blocks; with no nodes it has zero rows.
        return new FixedPageSource(ImmutableList.of(new Page(ids.build(), addresses.build())));
    }
}
