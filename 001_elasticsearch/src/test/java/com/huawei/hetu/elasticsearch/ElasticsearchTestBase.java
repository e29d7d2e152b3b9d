package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.prestosql.spi.Page;
import io.prestosql.spi.Plugin;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorSplit;
import io.prestosql.spi.connector.ConnectorSplitManager;
import io.prestosql.spi.connector.ConnectorSplitSource;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTransactionHandle;
import io.prestosql.spi.connector.EngineConnectorContext;
import io.prestosql.spi.connector.EngineConnectorSession;
import io.prestosql.spi.type.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;

import stubs.elasticsearch.EmbeddedElasticsearch;

/**
 * One Elasticsearch for all tests, and the calls the engine makes to the connector that the plug-in creates.
 */
abstract class ElasticsearchTestBase
{
    static final ConnectorSession SESSION = new EngineConnectorSession("Asia/Kolkata", false);

    static EmbeddedElasticsearch elasticsearch;
    static RestClient rest;

    @BeforeAll
    static void startElasticsearch()
    {
        // The field is static and shared by every subclass, so the node starts once and later test
        // classes reuse it.
        if (elasticsearch == null) {
            elasticsearch = EmbeddedElasticsearch.start(0);
            rest = RestClient.builder(HttpHost.create(elasticsearch.getHttpAddress())).build();
        }
    }

    static Connector createConnector(Map<String, String> properties)
    {
        // getOnlyElement fails unless exactly one Plugin is found on the class path.
        Plugin plugin = Iterables.getOnlyElement(ServiceLoader.load(Plugin.class));
        Map<String, String> config = new HashMap<>(Map.of(
                "elasticsearch.host", "127.0.0.1",
                "elasticsearch.port", String.valueOf(elasticsearch.getHttpPort())));
        // This comes after the defaults, so a test can override the host or port too.
        config.putAll(properties);
        return Iterables.getOnlyElement(plugin.getConnectorFactories()).create("elasticsearch", config, new EngineConnectorContext());
    }

    static void request(String method, String path, String json)
            throws IOException
    {
        Request request = new Request(method, path);
        if (json != null) {
            request.setEntity(new NStringEntity(json, ContentType.APPLICATION_JSON));
        }
        rest.performRequest(request);
    }

    /**
     * Each document in its own line, in an index of one shard and no replica that is refreshed after.
     */
    static void createIndex(String index, String mapping, String... documents)
            throws IOException
    {
        // With no replica, the index can be allocated on a single node.
        request("PUT", "/" + index, "{\"settings\": {\"number_of_shards\": 1, \"number_of_replicas\": 0}, \"mappings\": " + mapping + "}");
        for (String document : documents) {
            // refresh=true makes each document searchable before the request returns, so reads
            // right after see it.
            request("POST", "/" + index + "/_doc?refresh=true", document);
        }
    }

    /**
     * The rows of all splits of the table, each value as a client sees it.
     */
    static List<List<Object>> read(Connector connector, ConnectorTableHandle table, List<ColumnHandle> columns, List<Type> types)
            throws IOException
    {
        ConnectorTransactionHandle transaction = connector.beginTransaction(true);
        // The splits are read in batches of up to 100 until the source reports it is finished.
        ConnectorSplitSource splits = connector.getSplitManager().getSplits(transaction, SESSION, table, ConnectorSplitManager.SplitSchedulingStrategy.UNGROUPED_SCHEDULING);
        List<List<Object>> rows = new ArrayList<>();
        while (!splits.isFinished()) {
            for (ConnectorSplit split : splits.getNextBatch(100)) {
                // Each page source is closed when its split has been read.
                try (ConnectorPageSource source = connector.getPageSourceProvider().createPageSource(transaction, SESSION, split, table, columns)) {
                    while (!source.isFinished()) {
                        Page page = source.getNextPage();
                        for (int position = 0; position < page.getPositionCount(); position++) {
                            List<Object> row = new ArrayList<>();
                            for (int channel = 0; channel < page.getChannelCount(); channel++) {
                                // Types are matched to channels by position, so types must list
                                // one entry per column, in the order of columns.
                                row.add(types.get(channel).getObjectValue(SESSION, page.getBlock(channel), position));
                            }
                            rows.add(row);
                        }
                    }
                }
            }
        }
        // The copy is immutable, so callers cannot change the rows.
        return ImmutableList.copyOf(rows);
    }
}
