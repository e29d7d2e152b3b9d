package io.prestosql.elasticsearch;

/**
 * A connector module that names the connector class it binds.
 */
public interface ConnectorModuleCust
{
    Class<?> getConnector();
}
