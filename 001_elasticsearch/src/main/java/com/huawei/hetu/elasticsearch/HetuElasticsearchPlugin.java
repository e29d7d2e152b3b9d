package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;

import io.prestosql.spi.Plugin;
import io.prestosql.spi.connector.ConnectorFactory;

/**
 * The plug-in that the engine loads: it gives the engine the Elasticsearch connector factory.
 */
public class HetuElasticsearchPlugin
        implements Plugin
{
    @Override
    public Iterable<ConnectorFactory> getConnectorFactories()
    {
        return ImmutableList.of(new HetuElasticsearchConnectorFactory());
    }
}
