/*
 * Builds the page sinks that write rows to an Elasticsearch index. Inserts and updates each get
 * their own sink, built from the handle the engine passes in plus the shared config and client,
 * while writes through an output table handle are refused. The handle casts assume the handle
 * classes declared by the handle resolver.
 */
package com.huawei.hetu.elasticsearch;

import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.connector.ConnectorInsertTableHandle;
import io.prestosql.spi.connector.ConnectorOutputTableHandle;
import io.prestosql.spi.connector.ConnectorPageSink;
import io.prestosql.spi.connector.ConnectorPageSinkProvider;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorTransactionHandle;
import io.prestosql.spi.connector.ConnectorUpdateTableHandle;

import javax.inject.Inject;

public class HetuElasticsearchPageSinkProvider
        implements ConnectorPageSinkProvider
{
    private final ElasticsearchConfig config;

    private final HetuElasticsearchClient elasticsearchClient;

    @Inject
    public HetuElasticsearchPageSinkProvider(ElasticsearchConfig config, HetuElasticsearchClient elasticsearchClient)
    {
        // Both dependencies are stored and handed to every sink created, so all sinks share one
        // client.
        this.config = config;
        this.elasticsearchClient = elasticsearchClient;
    }

    @Override
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorOutputTableHandle outputTableHandle)
    {
        // Writes that would create a new table from a query arrive with an output table handle and
        // always fail here with NOT_SUPPORTED.
        throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "This connector does not support output");
    }

    @Override
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorInsertTableHandle insertTableHandle)
    {
        // A handle of any other class fails with a ClassCastException.
        ElasticsearchInsertTableHandle handle = (ElasticsearchInsertTableHandle) insertTableHandle;

        // Schema, index and column list come from the handle, so the sink writes only the columns
        // named by the insert.
        return new ElasticsearchInsertPageSink(
                config,
                session,
                handle.getSchema(),
                handle.getIndex(),
                handle.getColumns(),
                elasticsearchClient);
    }

    @Override
    public ConnectorPageSink createPageSink(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorUpdateTableHandle updateTableHandle)
    {
        // Casts to the Hetu update handle type that the handle resolver registers for updates.
        HetuElasticsearchUpdateTableHandle handle = (HetuElasticsearchUpdateTableHandle) updateTableHandle;

        // Unlike the insert sink, the update sink also receives the handle's assignment items,
        // which are needed to build the updated values.
        return new HetuElasticsearchUpdatePageSink(
                config,
                session,
                handle.getSchema(),
                handle.getIndex(),
                handle.getColumns(),
                elasticsearchClient,
                handle.getAssignmentItems());
    }
}
