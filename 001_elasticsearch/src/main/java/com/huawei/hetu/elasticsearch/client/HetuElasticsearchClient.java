/*
 * Extends the base Elasticsearch client with the calls this connector needs. These cover listing
 * indexes, aliases, nodes and search shards, shard-restricted scroll searches and counts,
 * composite aggregation paging, and bulk, update-by-query and delete-by-query writes.
 * Authentication is set up when the HTTP client is built, through a callback that can add basic
 * credentials, an AWS request signer and a Kerberos SPNEGO login. Most calls go through execute,
 * which turns I/O and Elasticsearch errors into engine exceptions with a chosen error code. A
 * scroll begun by beginSearch is continued with nextPage and released with clearScroll.
 */
package com.huawei.hetu.elasticsearch.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.huawei.hetu.elasticsearch.AwsSecurityConfig;
import com.huawei.hetu.elasticsearch.KerberosSecurityConfig;

import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.PasswordConfig;
import io.prestosql.elasticsearch.client.ElasticsearchClient;
import io.prestosql.spi.PrestoException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import javax.inject.Inject;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeProvider;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.indices.DeleteAliasRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.signer.Aws4Signer;
import software.amazon.awssdk.auth.signer.params.Aws4SignerParams;
import software.amazon.awssdk.http.SdkHttpFullRequest;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.regions.Region;

/**
 * The connector's client: the indexes and aliases, shards and nodes of the cluster, searches by shard
 * and aggregations, and writes; each request goes out with what the configured security needs.
 */
public class HetuElasticsearchClient
        extends ElasticsearchClient
{
    /**
     * Shared Jackson mapper for parsing low-level JSON responses; an ObjectMapper can be shared
     * once configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Hits per scroll page, and how long the server keeps a scroll context alive between requests.
     */
    private final int scrollSize;
    private final TimeValue scrollTimeout;

    @Inject
    public HetuElasticsearchClient(
            ElasticsearchConfig config,
            Optional<PasswordConfig> passwordConfig,
            Optional<AwsSecurityConfig> awsSecurityConfig,
            Optional<KerberosSecurityConfig> kerberosSecurityConfig)
    {
        super(config, httpClientConfig(passwordConfig, awsSecurityConfig, kerberosSecurityConfig));
        this.scrollSize = config.getScrollSize();
        // The configured duration is converted to milliseconds, the unit this TimeValue is built
        // from.
        this.scrollTimeout = TimeValue.timeValueMillis(config.getScrollTimeout().toMillis());
    }

    private static RestClientBuilder.HttpClientConfigCallback httpClientConfig(Optional<PasswordConfig> passwordConfig, Optional<AwsSecurityConfig> awsSecurityConfig, Optional<KerberosSecurityConfig> kerberosSecurityConfig)
    {
        // The callback runs on the base client's HTTP client builder; every configured method is
        // applied, so several can be active together.
        return clientBuilder -> {
            // One credentials provider is shared by the password and Kerberos entries, each
            // registered under its own scope.
            CredentialsProvider credentials = new BasicCredentialsProvider();
            clientBuilder.setDefaultCredentialsProvider(credentials);
            // Basic credentials apply to any host, port and scheme.
            passwordConfig.ifPresent(password -> credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(password.getUser(), password.getPassword())));
            // Added last in the interceptor chain, so the signature covers headers set by earlier
            // interceptors.
            awsSecurityConfig.ifPresent(aws -> clientBuilder.addInterceptorLast(awsSigner(aws)));
            kerberosSecurityConfig.ifPresent(kerberos -> {
                // Kerberos credentials are scoped to the SPNEGO scheme only. The keytab login
                // happens here, when the client is built, so a failed login stops client creation.
                credentials.setCredentials(new AuthScope(null, AuthScope.ANY_PORT, null, AuthSchemes.SPNEGO), new KerberosCredentials(login(kerberos)));
                // The registry holds only SPNEGO, so no other challenge scheme is answered; the
                // factory argument strips the port when forming the service name.
                clientBuilder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create().register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true)).build());
            });
            return clientBuilder;
        };
    }

    /**
     * Signs each request with AWS Signature Version 4 for the Elasticsearch service ("es") of the region.
     */
    private static HttpRequestInterceptor awsSigner(AwsSecurityConfig config)
    {
        // Built once per client; every request reuses the same credentials, service name and
        // region.
        Aws4SignerParams params = Aws4SignerParams.builder()
                .awsCredentials(AwsBasicCredentials.create(config.getAccessKey(), config.getSecretKey()))
                .signingName("es")
                .signingRegion(Region.of(config.getRegion()))
                .build();
        return (request, context) -> {
            // The request line holds only the path and query, so the absolute URI is rebuilt from
            // the target host kept in the HTTP context.
            URI uri = URI.create(((HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST)).toURI()).resolve(request.getRequestLine().getUri());
            SdkHttpFullRequest.Builder signable = SdkHttpFullRequest.builder()
                    .method(SdkHttpMethod.fromValue(request.getRequestLine().getMethod()))
                    .protocol(uri.getScheme())
                    .host(uri.getHost())
                    .port(uri.getPort())
                    .encodedPath(uri.getRawPath());
            // Query parameters are decoded and re-added one by one, so the signer sees them as
            // separate parameters.
            URLEncodedUtils.parse(uri, StandardCharsets.UTF_8).forEach(parameter -> signable.appendRawQueryParameter(parameter.getName(), parameter.getValue()));
            Arrays.stream(request.getAllHeaders()).forEach(header -> signable.appendHeader(header.getName(), header.getValue()));
            // A request body is read into memory so the signer can hash it; requests without one
            // are signed with no payload.
            if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
                byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
                signable.contentStreamProvider(() -> new ByteArrayInputStream(body));
            }
            // Each header of the signed request, including the new signature headers, is written
            // back, replacing any header of the same name; only the first value of each is kept.
            Aws4Signer.create().sign(signable.build(), params).headers().forEach((name, values) -> request.setHeader(name, values.get(0)));
        };
    }

    /**
     * Logs in from the keytab (JAAS, Krb5LoginModule), for SPNEGO authentication (Negotiate) of the requests.
     */
    private static GSSCredential login(KerberosSecurityConfig config)
    {
        // This is a JVM-wide system property, so it applies to every Kerberos use in the process.
        System.setProperty("java.security.krb5.conf", config.getKrb5Config());
        Subject subject = new Subject();
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", config.getKeytab(), "principal", config.getPrincipalUsername(),
                "storeKey", "true", "doNotPrompt", "true", "isInitiator", "true", "debug", String.valueOf(config.isDebugEnabled()));
        try {
            // The configuration ignores the entry name and always returns one required
            // Krb5LoginModule entry, so the empty name passed here is enough.
            new LoginContext("", subject, null, new Configuration()
            {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
                }
            }).login();
            GSSManager manager = GSSManager.getInstance();
            // The credential is created inside the logged-in subject so the ticket from the login
            // is found. It is limited to initiating contexts, i.e. acting as a client, and uses
            // the Kerberos V5 mechanism.
            return Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () -> manager.createCredential(
                    manager.createName(config.getPrincipalUsername(), GSSName.NT_USER_NAME), GSSCredential.DEFAULT_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.INITIATE_ONLY));
        }
        catch (LoginException | PrivilegedActionException e) {
            // Login and credential failures both surface as connection errors naming the
            // principal.
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR, "Kerberos login of " + config.getPrincipalUsername() + " failed", e);
        }
    }

    public List<String> getIndexes()
    {
        // Lenient open expansion matches only open indexes and does not fail when none exist; the
        // names are returned sorted.
        return ImmutableList.sortedCopyOf(List.of(execute(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR,
                () -> getClient().indices().get(new GetIndexRequest("*").indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT)).getIndices()));
    }

    public List<String> getAliases()
    {
        // The response maps each index to its aliases; an alias on several indexes appears once,
        // and the result is sorted.
        return execute(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR, () -> getClient().indices().getAlias(new GetAliasesRequest(), RequestOptions.DEFAULT))
                .getAliases().values().stream()
                .flatMap(Set::stream)
                .map(AliasMetadata::getAlias)
                .distinct()
                .sorted()
                .collect(ImmutableList.toImmutableList());
    }

    public IndicesClient getIndicesClient()
    {
        return getClient().indices();
    }

    public List<Node> getNodes()
    {
        // The nodes object is keyed by node id; each entry's http.publish_address is the node's
        // HTTP address.
        JsonNode nodes = get("/_nodes/http").get("nodes");
        // The field names are copied into a list first because fieldNames gives an iterator, not a
        // stream.
        return ImmutableList.copyOf(nodes.fieldNames()).stream()
                .map(id -> new Node(id, nodes.get(id).get("http").get("publish_address").asText()))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * One started copy of each shard of the index, the primary where it is started.
     */
    public List<Shard> getSearchShards(String index)
    {
        // Maps node id to address; a shard on a node missing from this map gets a null address.
        Map<String, String> addresses = getNodes().stream().collect(ImmutableMap.toImmutableMap(Node::getId, Node::getAddress));
        ImmutableList.Builder<Shard> shards = ImmutableList.builder();
        for (JsonNode copies : get("/" + index + "/_search_shards").get("shards")) {
            // Copies are sorted primaries first (false sorts before true), and the first STARTED
            // one is taken. E.g. [replica STARTED on n2, primary INITIALIZING on n1] picks the
            // replica on n2. A shard with no started copy is left out.
            for (JsonNode copy : ImmutableList.sortedCopyOf(Comparator.comparing((JsonNode node) -> !node.get("primary").asBoolean()), copies)) {
                if (copy.get("state").asText().equals("STARTED")) {
                    shards.add(new Shard(copy.get("index").asText(), copy.get("shard").asInt(), addresses.get(copy.get("node").asText())));
                    break;
                }
            }
        }
        return shards.build();
    }

    private JsonNode get(String path)
    {
        // Failures reading or parsing the response are reported as connection errors.
        return execute(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR,
                () -> OBJECT_MAPPER.readTree(getClient().getLowLevelClient().performRequest(new Request("GET", path)).getEntity().getContent()));
    }

    public void dropIndex(String index)
    {
        try {
            // Called directly, not through execute, so failures get the drop error code and a
            // message naming the index.
            getClient().indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        }
        catch (IOException | ElasticsearchException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_INDEX_CANT_BE_DROPPED, "Index " + index + " can not be dropped.", e);
        }
    }

    public void dropAlias(String index, String alias)
    {
        try {
            getClient().indices().deleteAlias(new DeleteAliasRequest(index, alias), RequestOptions.DEFAULT);
        }
        catch (IOException | ElasticsearchException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_INDEX_CANT_BE_DROPPED, "Alias " + alias + " can not be dropped.", e);
        }
    }

    public void insert(BulkRequest request)
    {
        // The IMMEDIATE refresh policy makes the written documents visible to the next search.
        BulkResponse response = execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE,
                () -> getClient().bulk(request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT));
        // Item failures do not throw from the bulk call, so they are checked here and reported
        // with the combined failure message.
        if (response.hasFailures()) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, response.buildFailureMessage());
        }
    }

    public void update(UpdateByQueryRequest request)
    {
        // Refreshes after the update so the changes are visible, then checks for bulk and search
        // failures.
        checkFailures(execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, () -> getClient().updateByQuery(request.setRefresh(true), RequestOptions.DEFAULT)));
    }

    public void delete(DeleteByQueryRequest request)
    {
        checkFailures(execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, () -> getClient().deleteByQuery(request.setRefresh(true), RequestOptions.DEFAULT)));
    }

    private static void checkFailures(BulkByScrollResponse response)
    {
        // Either kind of failure fails the statement, and both lists are reported.
        if (!response.getBulkFailures().isEmpty() || !response.getSearchFailures().isEmpty()) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, "Failures: " + response.getBulkFailures() + response.getSearchFailures());
        }
    }

    /**
     * The answer of the call to Elasticsearch; when it cannot be had, a PrestoException with the error code.
     */
    private static <T> T execute(ElasticsearchErrorCode errorCode, Call<T> call)
    {
        try {
            return call.run();
        }
        catch (IOException | ElasticsearchException e) {
            throw new PrestoException(errorCode, e);
        }
    }

    /**
     * A callable that may throw IOException, which the high-level client methods declare and
     * Supplier cannot.
     */
    private interface Call<T>
    {
        T run()
                throws IOException;
    }

    /**
     * A scroll over the hits of the shard (of the whole index when the shard is empty), with the source fields
     * (all when empty) and the document fields (doc values) of each.
     */
    public SearchResponse beginSearch(String index, Optional<Integer> shard, QueryBuilder query, Optional<List<String>> fields, List<String> documentFields, Optional<String> sort, OptionalLong limit)
    {
        SearchSourceBuilder source = new SearchSourceBuilder()
                .query(query)
                .size((int) Math.min(limit.orElse(scrollSize), scrollSize));
        // An empty field list turns source fetching off, a non-empty one limits it to those
        // fields, and no list leaves the full source.
        fields.ifPresent(names -> {
            if (names.isEmpty()) {
                source.fetchSource(false);
            }
            else {
                source.fetchSource(names.toArray(new String[0]), null);
            }
        });
        documentFields.forEach(source::docValueField);
        sort.ifPresent(source::sort);
        // The scroll timeout keeps the server-side context alive until nextPage or clearScroll.
        SearchRequest request = new SearchRequest(index).source(source).scroll(scrollTimeout);
        // The preference routes the search to that shard only, e.g. _shards:3.
        shard.ifPresent(id -> request.preference("_shards:" + id));
        return search(request);
    }

    public SearchResponse nextPage(String scrollId)
    {
        // Each continuation renews the scroll timeout.
        return execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, () -> getClient().scroll(new SearchScrollRequest(scrollId).scroll(scrollTimeout), RequestOptions.DEFAULT));
    }

    public long count(String index, Optional<Integer> shard, QueryBuilder query)
    {
        CountRequest request = new CountRequest(index).query(query);
        // Uses the same shard preference as beginSearch, so the count covers the same shard as the
        // scan.
        shard.ifPresent(id -> request.preference("_shards:" + id));
        return execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, () -> getClient().count(request, RequestOptions.DEFAULT)).getCount();
    }

    /**
     * A scroll whose first response holds the aggregation's buckets.
     */
    public SearchResponse beginAggregationSearch(String index, QueryBuilder query, Optional<AggregationBuilder> aggregationBuilder, Optional<List<String>> fields, List<String> documentFields, Optional<String> sort, OptionalLong limit)
    {
        SearchSourceBuilder source = new SearchSourceBuilder().query(query);
        aggregationBuilder.ifPresent(source::aggregation);
        return search(new SearchRequest(index).source(source).scroll(scrollTimeout));
    }

    /**
     * The composite aggregation's buckets after the key.
     */
    public SearchResponse nextBuckets(String index, QueryBuilder query, Optional<CompositeAggregationBuilder> aggregationBuilder, Optional<List<String>> fields, List<String> documentFields, Optional<String> sort, OptionalLong limit, Map<String, Object> afterKey)
    {
        // The after key is set on the caller's builder itself, so the builder keeps that key for
        // later searches. E.g. passing the previous page's last key returns the buckets that
        // follow it.
        aggregationBuilder.ifPresent(builder -> builder.aggregateAfter(afterKey));
        return beginAggregationSearch(index, query, aggregationBuilder.map(AggregationBuilder.class::cast), fields, documentFields, sort, limit);
    }

    private SearchResponse search(SearchRequest request)
    {
        // Search failures are reported as query failures.
        return execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, () -> getClient().search(request, RequestOptions.DEFAULT));
    }

    public void clearScroll(String scrollId)
    {
        ClearScrollRequest request = new ClearScrollRequest();
        request.addScrollId(scrollId);
        // Releases the server-side scroll context; a failure here throws like any other query
        // failure.
        execute(ElasticsearchErrorCode.ELASTICSEARCH_QUERY_FAILURE, () -> getClient().clearScroll(request, RequestOptions.DEFAULT));
    }

    /**
     * A cluster node: its id and its HTTP publish address as reported by the nodes API.
     */
    public static class Node
    {
        private final String id;
        private final String address;

        public Node(String id, String address)
        {
            this.id = id;
            this.address = address;
        }

        public String getId()
        {
            return id;
        }

        public String getAddress()
        {
            return address;
        }
    }

    /**
     * One shard copy chosen for searching: the index name, the shard number and the address of its
     * node, which can be null when that node was not listed.
     */
    public static class Shard
    {
        private final String index;
        private final int id;
        private final String address;

        public Shard(String index, int id, String address)
        {
            this.index = index;
            this.id = id;
            this.address = address;
        }

        public String getIndex()
        {
            return index;
        }

        public int getId()
        {
            return id;
        }

        public String getAddress()
        {
            return address;
        }
    }
}
