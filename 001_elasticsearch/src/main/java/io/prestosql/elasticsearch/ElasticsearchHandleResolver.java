/*
 * Tells the engine which concrete classes back this connector's table, column, split and
 * transaction handles, so serialized handles can be turned back into the right types. Each class
 * returned must match what the connector actually creates: getTableHandle builds
 * ElasticsearchTableHandle, and beginTransaction returns the ElasticsearchTransactionHandle
 * constant.
 */
package io.prestosql.elasticsearch;

import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ConnectorHandleResolver;
import io.prestosql.spi.connector.ConnectorSplit;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTransactionHandle;

public class ElasticsearchHandleResolver
        implements ConnectorHandleResolver
{
    @Override
    public Class<? extends ConnectorTableHandle> getTableHandleClass()
    {
        return ElasticsearchTableHandle.class;
    }

    @Override
    public Class<? extends ColumnHandle> getColumnHandleClass()
    {
        return ElasticsearchColumnHandle.class;
    }

    @Override
    public Class<? extends ConnectorSplit> getSplitClass()
    {
        return ElasticsearchSplit.class;
    }

    @Override
    public Class<? extends ConnectorTransactionHandle> getTransactionHandleClass()
    {
        return ElasticsearchTransactionHandle.class;
    }
}
