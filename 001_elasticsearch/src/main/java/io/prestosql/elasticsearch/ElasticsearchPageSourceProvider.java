package io.prestosql.elasticsearch;

import io.prestosql.elasticsearch.client.ElasticsearchClient;
import io.prestosql.spi.connector.ConnectorPageSourceProvider;

import java.util.Objects;

/**
 * The base of the connector's page source provider; a subclass makes the page sources.
 */
public abstract class ElasticsearchPageSourceProvider
        implements ConnectorPageSourceProvider
{
    protected ElasticsearchPageSourceProvider(ElasticsearchClient client)
    {
        Objects.requireNonNull(client, "client is null");
    }
}
