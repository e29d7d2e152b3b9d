/*
 * Loads a connector through the shared test base and checks its type and that a newly created
 * index shows as a table in the "default" schema.
 */
package com.huawei.hetu.elasticsearch;

import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.SchemaTableName;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TestHetuElasticsearchPlugin
        extends ElasticsearchTestBase
{
    @Test
    void testLoadAndListIndex()
            throws Exception
    {
        createIndex("plugin_test", "{\"properties\": {\"name\": {\"type\": \"keyword\"}}}");
        Connector connector = createConnector(Map.of());
        assertTrue(connector instanceof HetuElasticsearchConnector);
        // Index names map directly to table names.
        assertTrue(connector.getMetadata(connector.beginTransaction(true)).listTables(SESSION, Optional.empty())
                .contains(new SchemaTableName("default", "plugin_test")));
        // Not in finally, so a failed assertion leaves the connector open.
        connector.shutdown();
    }
}
