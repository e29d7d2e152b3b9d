/*
 * Picks which kind of page source reads a split, based on the requested columns and the table
 * handle. A request that includes the built-in ID column gets an updatable source, so rows can be
 * deleted. Otherwise, an empty column list gets a counting source, a handle carrying aggregation
 * bytes gets an aggregating source, and anything else gets the plain reader.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchPageSourceProvider;
import io.prestosql.elasticsearch.ElasticsearchSplit;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorSplit;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTransactionHandle;

import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

public class HetuElasticsearchPageSourceProvider
        extends ElasticsearchPageSourceProvider
{
    /**
     * Kept alongside the parent's copy so that the Hetu-specific page sources receive the
     * HetuElasticsearchClient type.
     */
    private HetuElasticsearchClient client;

    @Inject
    public HetuElasticsearchPageSourceProvider(HetuElasticsearchClient client)
    {
        super(client);
        this.client = client;
    }

    @Override
    public ConnectorPageSource createPageSource(
            ConnectorTransactionHandle transactionHandle,
            ConnectorSession session,
            ConnectorSplit split,
            ConnectorTableHandle table,
            List<ColumnHandle> columns)
    {
        Objects.requireNonNull(split, "split is null");
        Objects.requireNonNull(table, "table is null");
        Objects.requireNonNull(columns, "column list is null");

        // Built from the ID column's name and type with the third flag set to true. contains
        // therefore matches only a requested handle equal to this one under
        // ElasticsearchColumnHandle's equality.
        ColumnHandle idColumnHandle = new ElasticsearchColumnHandle(HetuBuiltinColumns.ID.getName(), HetuBuiltinColumns.ID.getType(), true);

        // The handle, the split and each column must be the Elasticsearch types; any other
        // implementation fails its cast with ClassCastException.
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) table;
        ElasticsearchSplit elasticsearchSplit = (ElasticsearchSplit) split;
        // The ID check runs first, so a request that also has aggregation bytes, or any other
        // columns, still gets the updatable source.
        if (columns.contains(idColumnHandle)) {
            return new HetuElasticsearchUpdatablePageSource(
                    client,
                    session,
                    handle,
                    elasticsearchSplit,
                    columns.stream()
                            .map(ElasticsearchColumnHandle.class::cast)
                            .collect(ImmutableList.toImmutableList()));
        }

        // When no columns are requested, no field values need to be read, so a source that only
        // counts documents is used.
        if (columns.isEmpty()) {
            return new CountQueryPageSource(client, session, handle, elasticsearchSplit);
        }
        else if (handle.getAggregationBuilderBytes() != null) {
            // A non-null serialized aggregation on the handle sends the split to the aggregating
            // source together with the requested columns.
            return new ElasticsearchAggregatePageSource(
                    client,
                    session,
                    handle,
                    elasticsearchSplit,
                    columns.stream()
                            .map(ElasticsearchColumnHandle.class::cast)
                            .collect(ImmutableList.toImmutableList()));
        }
        else {
            return new
                    HetuElasticsearchPageSource(
                    client,
                    session,
                    handle,
                    elasticsearchSplit,
                    columns.stream()
                            .map(ElasticsearchColumnHandle.class::cast)
                            .collect(ImmutableList.toImmutableList()));
        }
    }
}
