/*
 * Builds one connector per catalog by starting an airlift Bootstrap over JSON support, the
 * connector module and bindings taken from the engine's context. It then pulls the connector out
 * of the resulting injector.
 */
package com.huawei.hetu.elasticsearch;

import com.google.inject.Injector;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.json.JsonModule;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorContext;
import io.prestosql.spi.connector.ConnectorFactory;
import io.prestosql.spi.connector.ConnectorHandleResolver;
import io.prestosql.spi.function.StandardFunctionResolution;
import io.prestosql.spi.type.TypeManager;

import java.util.Map;

/**
 * Creates the connector of a catalog from its properties, with what the engine's context gives.
 */
public class HetuElasticsearchConnectorFactory
        implements ConnectorFactory
{
    @Override
    public String getName()
    {
        // The connector name that a catalog's properties select.
        return "elasticsearch";
    }

    @Override
    public ConnectorHandleResolver getHandleResolver()
    {
        return new HetuElasticsearchHandleResolver();
    }

    @Override
    public Connector create(String catalogName, Map<String, String> config, ConnectorContext context)
    {
        HetuElasticsearchConnectorModule module = new HetuElasticsearchConnectorModule();
        Bootstrap app = new Bootstrap(
                new JsonModule(),
                module,
                binder -> {
                    // The engine's type manager and function resolution come from the context, so
                    // they are bound as ready instances rather than built by Guice.
                    binder.bind(TypeManager.class).toInstance(context.getTypeManager());
                    binder.bind(StandardFunctionResolution.class).toInstance(context.getStandardFunctionResolution());
                });

        // strictConfig makes startup fail on any catalog property that no config class consumes;
        // doNotInitializeLogging leaves the engine's logging setup alone.
        Injector injector = app.strictConfig()
                .doNotInitializeLogging()
                .setRequiredConfigurationProperties(config)
                .initialize();

        return (Connector) injector.getInstance(module.getConnector());
    }
}
