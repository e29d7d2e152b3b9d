/*
 * Reads a split like the regular Hetu page source and can also delete rows by ID. deleteRows turns
 * each row ID in the block into its own delete-by-query request on the table's index and sends the
 * requests one after another. finish reports no fragments, since each delete is sent as soon as it
 * is built.
 */
package com.huawei.hetu.elasticsearch;

import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.airlift.slice.Slice;
import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.ElasticsearchSplit;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.UpdatablePageSource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public class HetuElasticsearchUpdatablePageSource
        extends HetuElasticsearchPageSource
        implements UpdatablePageSource
{
    private final String index;

    private final HetuElasticsearchClient client;

    public HetuElasticsearchUpdatablePageSource(HetuElasticsearchClient client, ConnectorSession session, ElasticsearchTableHandle table, ElasticsearchSplit split, List<ElasticsearchColumnHandle> columns)
    {
        super(client, session, table, split, columns);
        // The index comes from the table handle. The loop variable in deleteRows shadows this
        // name, which is why the field is written as this.index there.
        this.index = table.getIndex();
        this.client = client;
    }

    @Override
    public void deleteRows(Block rowIds)
    {
        try {
            for (int index = 0; index < rowIds.getPositionCount(); index++) {
                int length = rowIds.getSliceLength(index);
                // Each row ID is read as its full UTF-8 string, so an ID block of three positions
                // produces three separate delete requests.
                Slice slice = rowIds.getSlice(index, 0, length);

                DeleteByQueryRequest request = HetuElasticsearchQueryBuilder.buildDeleteRequest(this.index, slice.toStringUtf8());
                client.delete(request);
            }
        }
        catch (RuntimeException e) {
            // Any runtime failure stops the loop and is reported as records-not-deleted; requests
            // sent before the failure are not rolled back here.
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_RECORDS_NOT_DELETED, e);
        }
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish()
    {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }
}
