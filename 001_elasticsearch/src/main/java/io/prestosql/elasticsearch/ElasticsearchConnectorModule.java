package io.prestosql.elasticsearch;

import io.airlift.configuration.AbstractConfigurationAwareModule;

/**
 * The base of the connector's Guice module; a subclass binds its classes in setup.
 */
public abstract class ElasticsearchConnectorModule
        extends AbstractConfigurationAwareModule
{
}
