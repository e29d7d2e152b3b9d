/*
 * Tells the engine which handle classes this connector uses, so it can serialize and deserialize
 * them. Column and insert handles use the shared Elasticsearch classes, while update handles use
 * the Hetu-specific class that also carries assignment items.
 */
package com.huawei.hetu.elasticsearch;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchHandleResolver;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorInsertTableHandle;
import io.prestosql.spi.connector.ConnectorUpdateTableHandle;

public class HetuElasticsearchHandleResolver
        extends ElasticsearchHandleResolver
{
    @Override
    public Class<? extends ColumnHandle> getColumnHandleClass()
    {
        return ElasticsearchColumnHandle.class;
    }

    @Override
    public Class<? extends ConnectorUpdateTableHandle> getUpdateTableHandleClass()
    {
        // Update sinks cast to this class, so the resolver and the page sink provider must agree
        // on it.
        return HetuElasticsearchUpdateTableHandle.class;
    }

    @Override
    public Class<? extends ConnectorInsertTableHandle> getInsertTableHandleClass()
    {
        return ElasticsearchInsertTableHandle.class;
    }
}
