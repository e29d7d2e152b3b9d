package io.prestosql.elasticsearch;

import io.prestosql.elasticsearch.client.ElasticsearchClient;
import io.prestosql.spi.connector.ConnectorSplitManager;

import java.util.Objects;

/**
 * The base of the connector's split manager; a subclass makes the splits.
 */
public abstract class ElasticsearchSplitManager
        implements ConnectorSplitManager
{
    protected ElasticsearchSplitManager(ElasticsearchClient client)
    {
        Objects.requireNonNull(client, "client is null");
    }
}
