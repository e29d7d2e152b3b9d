/*
 * Holds the region and key pair used to sign requests to an AWS-hosted Elasticsearch domain, bound
 * from the elasticsearch.aws.* properties; each setter returns this so calls can be chained.
 */
package com.huawei.hetu.elasticsearch;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigSecuritySensitive;

import javax.validation.constraints.NotNull;

public class AwsSecurityConfig
{
    private String region;

    private String accessKey;

    private String secretKey;

    /**
     * Bean validation rejects the configuration when no region is set; the two keys have no such
     * check.
     */
    @NotNull
    public String getRegion()
    {
        return region;
    }

    @Config("elasticsearch.aws.region")
    public AwsSecurityConfig setRegion(String region)
    {
        this.region = region;
        return this;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    @Config("elasticsearch.aws.access-key")
    public AwsSecurityConfig setAccessKey(String accessKey)
    {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    /**
     * Marked security-sensitive so airlift masks this value when it prints the configuration.
     */
    @Config("elasticsearch.aws.secret-key")
    @ConfigSecuritySensitive
    public AwsSecurityConfig setSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
        return this;
    }
}
