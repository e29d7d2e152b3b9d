package io.prestosql.elasticsearch;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

public class ElasticsearchConfig
{
    /**
     * Authentication modes that can be configured; when none is set, getSecurity returns empty.
     */
    public enum Security
    {
        AWS,
        PASSWORD,
        KERBEROS
    }

    private String host;
    /**
     * Defaults to 9200, the standard Elasticsearch HTTP port.
     */
    private int port = 9200;
    private String defaultSchema = "default";
    /**
     * Number of documents requested per scroll batch, 1,000 by default.
     */
    private int scrollSize = 1_000;
    /**
     * How long each scroll context is kept between batch requests, one minute by default.
     */
    private Duration scrollTimeout = new Duration(1, TimeUnit.MINUTES);
    private Security security;
    /**
     * Both cache flags are off by default.
     */
    private boolean allowCacheMetadata;
    private boolean cacheMissing;
    /**
     * Upper bound on cached metadata entries, 1,000 by default.
     */
    private long maxCacheSize = 1_000;
    /**
     * How long a cached metadata entry lives, one minute by default.
     */
    private Duration metadataCacheTtl = new Duration(1, TimeUnit.MINUTES);
    /**
     * On by default, so aggregations are pushed down unless this is switched off.
     */
    private boolean allowAggregationPushdown = true;

    @NotNull
    public String getHost()
    {
        return host;
    }

    @Config("elasticsearch.host")
    public ElasticsearchConfig setHost(String host)
    {
        this.host = host;
        return this;
    }

    public int getPort()
    {
        return port;
    }

    @Config("elasticsearch.port")
    public ElasticsearchConfig setPort(int port)
    {
        this.port = port;
        return this;
    }

    public String getDefaultSchema()
    {
        return defaultSchema;
    }

    @Config("elasticsearch.default-schema-name")
    @ConfigDescription("Default schema name to use")
    public ElasticsearchConfig setDefaultSchema(String defaultSchema)
    {
        this.defaultSchema = defaultSchema;
        return this;
    }

    public int getScrollSize()
    {
        return scrollSize;
    }

    @Config("elasticsearch.scroll-size")
    @ConfigDescription("Scroll batch size")
    public ElasticsearchConfig setScrollSize(int scrollSize)
    {
        this.scrollSize = scrollSize;
        return this;
    }

    public Duration getScrollTimeout()
    {
        return scrollTimeout;
    }

    @Config("elasticsearch.scroll-timeout")
    @ConfigDescription("Scroll timeout")
    public ElasticsearchConfig setScrollTimeout(Duration scrollTimeout)
    {
        this.scrollTimeout = scrollTimeout;
        return this;
    }

    public Optional<Security> getSecurity()
    {
        // The field has no default, so this returns empty when no security mode was configured.
        return Optional.ofNullable(security);
    }

    @Config("elasticsearch.security")
    public ElasticsearchConfig setSecurity(Security security)
    {
        this.security = security;
        return this;
    }

    public boolean isAllowCacheMetadata()
    {
        return allowCacheMetadata;
    }

    @Config("elasticsearch.allow-cache-metadata")
    @ConfigDescription("Cache table handles and column handles")
    public ElasticsearchConfig setAllowCacheMetadata(boolean allowCacheMetadata)
    {
        this.allowCacheMetadata = allowCacheMetadata;
        return this;
    }

    public boolean isCacheMissing()
    {
        return cacheMissing;
    }

    @Config("elasticsearch.cache-missing")
    @ConfigDescription("Cache that a table does not exist, too")
    public ElasticsearchConfig setCacheMissing(boolean cacheMissing)
    {
        this.cacheMissing = cacheMissing;
        return this;
    }

    public long getMaxCacheSize()
    {
        return maxCacheSize;
    }

    @Config("elasticsearch.max-cache-size")
    public ElasticsearchConfig setMaxCacheSize(long maxCacheSize)
    {
        this.maxCacheSize = maxCacheSize;
        return this;
    }

    public Duration getMetadataCacheTtl()
    {
        return metadataCacheTtl;
    }

    @Config("elasticsearch.metadata-cache-ttl")
    public ElasticsearchConfig setMetadataCacheTtl(Duration metadataCacheTtl)
    {
        this.metadataCacheTtl = metadataCacheTtl;
        return this;
    }

    public boolean isAllowAggregationPushdown()
    {
        return allowAggregationPushdown;
    }

    @Config("elasticsearch.allow-aggregation-pushdown")
    @ConfigDescription("Push aggregations down to Elasticsearch")
    public ElasticsearchConfig setAllowAggregationPushdown(boolean allowAggregationPushdown)
    {
        this.allowAggregationPushdown = allowAggregationPushdown;
        return this;
    }
}
