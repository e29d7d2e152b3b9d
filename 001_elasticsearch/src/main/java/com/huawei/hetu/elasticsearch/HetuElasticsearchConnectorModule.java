/*
 * Wires the Hetu Elasticsearch connector into Guice: its connector, metadata, split, page source,
 * page sink, client, system table and plan optimizer classes each get one shared instance, and the
 * Elasticsearch settings and session properties are bound too. Security settings are optional, and
 * only the one that matches the configured security mode is read from configuration. JSON reading
 * of engine types goes through the nested deserializer, which looks each type up by its signature
 * string.
 */
package com.huawei.hetu.elasticsearch;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.multibindings.OptionalBinder;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;
import com.huawei.hetu.elasticsearch.optimization.HetuElasticsearchPlanOptimizer;

import io.airlift.configuration.ConditionalModule;
import io.airlift.configuration.ConfigBinder;
import io.airlift.json.JsonBinder;
import io.prestosql.decoder.DecoderModule;
import io.prestosql.elasticsearch.ConnectorModuleCust;
import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.elasticsearch.ElasticsearchConnectorModule;
import io.prestosql.elasticsearch.ElasticsearchSessionProperties;
import io.prestosql.elasticsearch.PasswordConfig;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeManager;
import io.prestosql.spi.type.TypeSignature;

import java.util.Objects;
import java.util.function.Predicate;

import javax.inject.Inject;

public class HetuElasticsearchConnectorModule
        extends ElasticsearchConnectorModule
        implements ConnectorModuleCust
{
    @Override
    protected void setup(Binder binder)
    {
        // Singleton scope means every consumer, such as the split manager, page sinks and
        // metadata, shares the same client instance and therefore its connections.
        binder.bind(HetuElasticsearchConnector.class).in(Scopes.SINGLETON);
        binder.bind(HetuElasticsearchMetadata.class).in(Scopes.SINGLETON);
        binder.bind(HetuElasticsearchSplitManager.class).in(Scopes.SINGLETON);
        binder.bind(HetuElasticsearchPageSourceProvider.class).in(Scopes.SINGLETON);
        binder.bind(HetuElasticsearchClient.class).in(Scopes.SINGLETON);
        binder.bind(NodesSystemTable.class).in(Scopes.SINGLETON);
        binder.bind(HetuElasticsearchPageSinkProvider.class).in(Scopes.SINGLETON);
        binder.bind(HetuElasticsearchPlanOptimizer.class).in(Scopes.SINGLETON);

        // The conditional installs below read the security mode from this bound config, so it must
        // be bound in this module.
        ConfigBinder.configBinder(binder).bindConfig(ElasticsearchConfig.class);

        binder.bind(ElasticsearchSessionProperties.class).in(Scopes.SINGLETON);

        // Any JSON field declared as an engine Type is decoded by TypeDeserializer, which needs
        // the injected TypeManager.
        JsonBinder.jsonBinder(binder).addDeserializerBinding(Type.class).to(HetuElasticsearchConnectorModule.TypeDeserializer.class);

        binder.install(new DecoderModule());

        // These optional bindings make Optional of each security config injectable even when its
        // conditional module below is not installed, in which case the Optional is absent.
        OptionalBinder.newOptionalBinder(binder, AwsSecurityConfig.class);
        OptionalBinder.newOptionalBinder(binder, KerberosSecurityConfig.class);
        OptionalBinder.newOptionalBinder(binder, PasswordConfig.class);

        // When no security mode is set, getSecurity is empty and none of the three configs is
        // bound; because each filter tests a different constant, at most one of them is installed.
        install(ConditionalModule.installModuleIf(
                ElasticsearchConfig.class,
                config -> config.getSecurity()
                        .filter(Predicate.isEqual(ElasticsearchConfig.Security.AWS))
                        .isPresent(),
                moduleBinder -> ConfigBinder.configBinder(moduleBinder)
                        .bindConfig(AwsSecurityConfig.class)));

        install(ConditionalModule.installModuleIf(
                ElasticsearchConfig.class,
                config -> config.getSecurity()
                        .filter(Predicate.isEqual(ElasticsearchConfig.Security.PASSWORD))
                        .isPresent(),
                moduleBinder -> ConfigBinder.configBinder(moduleBinder)
                        .bindConfig(PasswordConfig.class)));

        install(ConditionalModule.installModuleIf(
                ElasticsearchConfig.class,
                config -> config.getSecurity()
                        .filter(Predicate.isEqual(ElasticsearchConfig.Security.KERBEROS))
                        .isPresent(),
                moduleBinder -> ConfigBinder.configBinder(moduleBinder)
                        .bindConfig(KerberosSecurityConfig.class)));
    }

    /**
     * Names the connector class for the ConnectorModuleCust contract, which is the same class
     * bound as a singleton in setup.
     */
    @Override
    public Class<?> getConnector()
    {
        return HetuElasticsearchConnector.class;
    }

    /**
     * Reads a Type from its textual signature inside JSON, so handles and other serialized objects
     * can carry column types as plain strings.
     */
    private static final class TypeDeserializer
            extends FromStringDeserializer<Type>
    {
        private static final long serialVersionUID = 1L;

        private final TypeManager typeManager;

        @Inject
        public TypeDeserializer(TypeManager typeManager)
        {
            super(Type.class);
            this.typeManager = Objects.requireNonNull(typeManager, "typeManager is null");
        }

        @Override
        protected Type _deserialize(String value, DeserializationContext context)
        {
            // The string is parsed into a TypeSignature and resolved against the registered types;
            // for example "bigint" yields the engine's bigint type.
            return typeManager.getType(TypeSignature.parseTypeSignature(value));
        }
    }
}
