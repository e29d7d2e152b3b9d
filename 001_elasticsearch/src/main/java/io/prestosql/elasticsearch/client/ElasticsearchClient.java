/*
 * Wraps a high-level REST client pointed at one host and port, and turns index mappings into
 * IndexMetadata trees. parseType and parseField walk the mapping's properties recursively, with
 * the _meta.presto map descending in step with object fields. An I/O failure of either request
 * surfaces as PrestoException with the connection error code.
 */
package io.prestosql.elasticsearch.client;

import com.google.common.collect.ImmutableList;

import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.spi.PrestoException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetMappingsRequest;


/**
 * A client of the configured Elasticsearch host and port.
 */
public class ElasticsearchClient
{
    private static final String META_NAMESPACE = "presto";

    private final RestHighLevelClient client;

    /**
     * @param httpClientConfigCallback what the HTTP client adds to each request, such as credentials
     */
    public ElasticsearchClient(ElasticsearchConfig config, RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback)
    {
        // The scheme is fixed to http, so the configured host and port are reached without TLS.
        this.client = new RestHighLevelClient(RestClient.builder(new HttpHost(config.getHost(), config.getPort(), "http"))
                .setHttpClientConfigCallback(httpClientConfigCallback));
    }

    protected RestHighLevelClient getClient()
    {
        return client;
    }

    @PreDestroy
    public void close()
            throws IOException
    {
        client.close();
    }

    public boolean indexExists(String index)
    {
        try {
            // An exists request for the name; the client answers false rather than throwing when
            // the index is absent.
            return client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR, e);
        }
    }

    /**
     * The mapping of the index (of the first index of an alias); a field is an array when the mapping's
     * _meta.presto holds "isArray": true at the field's path.
     */
    @SuppressWarnings("unchecked")
    public IndexMetadata getIndexMetadata(String index)
    {
        try {
            Map<String, Object> mapping = client.indices().getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT)
                    .mappings().values().iterator().next().getSourceAsMap();
            // A missing _meta or presto section falls back to an empty map, so such a mapping
            // yields fields that are never arrays.
            Map<String, Object> meta = (Map<String, Object>) ((Map<String, Object>) mapping.getOrDefault("_meta", Map.of())).getOrDefault(META_NAMESPACE, Map.of());
            return new IndexMetadata(parseType((Map<String, Object>) mapping.getOrDefault("properties", Map.of()), meta));
        }
        catch (IOException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static IndexMetadata.ObjectType parseType(Map<String, Object> properties, Map<String, Object> meta)
    {
        ImmutableList.Builder<IndexMetadata.Field> fields = ImmutableList.builder();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            // This field's own meta entry is passed down as the meta of its sub-fields. For
            // example, with _meta.presto {user: {tags: {isArray: true}}}, user.tags is an array
            // while user is not.
            Object fieldMeta = meta.getOrDefault(entry.getKey(), Map.of());
            // Only Boolean true counts; the string "true" or a non-map entry leaves the field a
            // scalar.
            boolean isArray = fieldMeta instanceof Map && Boolean.TRUE.equals(((Map<String, Object>) fieldMeta).get("isArray"));
            // Sub-fields under fields are parsed with empty meta, so none of them is ever marked
            // an array.
            IndexMetadata.ObjectType multiField = value.containsKey("fields") ? parseType((Map<String, Object>) value.get("fields"), Map.of()) : null;
            fields.add(new IndexMetadata.Field(isArray, entry.getKey(), parseField(value, fieldMeta instanceof Map ? (Map<String, Object>) fieldMeta : Map.of()), multiField));
        }
        return new IndexMetadata.ObjectType(fields.build());
    }

    @SuppressWarnings("unchecked")
    private static IndexMetadata.Type parseField(Map<String, Object> value, Map<String, Object> meta)
    {
        // A properties key makes the field an object type whatever its type says.
        if (value.containsKey("properties")) {
            return parseType((Map<String, Object>) value.get("properties"), meta);
        }
        // With neither properties nor type, the name defaults to object and becomes a
        // PrimitiveType named object.
        String type = (String) value.getOrDefault("type", "object");
        if (type.equals("date")) {
            // A format like yyyy-MM-dd||epoch_millis splits on || into two formats; without a
            // format the list is empty.
            return new IndexMetadata.DateTimeType(value.containsKey("format") ? Arrays.asList(((String) value.get("format")).split("\\|\\|")) : ImmutableList.of());
        }
        return new IndexMetadata.PrimitiveType(type);
    }
}
