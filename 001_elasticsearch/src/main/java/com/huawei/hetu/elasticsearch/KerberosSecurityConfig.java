/*
 * Holds Kerberos login settings for the Elasticsearch connector. Airlift fills it from
 * configuration by calling each setter annotated with a matching property key. Each setter returns
 * this, so calls can be chained.
 */
package com.huawei.hetu.elasticsearch;

import io.airlift.configuration.Config;

public class KerberosSecurityConfig
{
    /**
     * Stays null when its property is absent, as do keytab and krb5Config, while debugEnabled
     * defaults to false.
     */
    private String principalUsername;

    private String keytab;

    private boolean debugEnabled;

    private String krb5Config;

    public String getPrincipalUsername()
    {
        return principalUsername;
    }

    /**
     * This key is what users set in configuration, so changing it breaks existing setups.
     */
    @Config("elasticsearch.kerberos.principal")
    public KerberosSecurityConfig setPrincipalUsername(String principalUsername)
    {
        this.principalUsername = principalUsername;
        return this;
    }

    public String getKeytab()
    {
        return keytab;
    }

    @Config("elasticsearch.kerberos.keytab")
    public KerberosSecurityConfig setKeytab(String keytab)
    {
        this.keytab = keytab;
        return this;
    }

    public boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    @Config("elasticsearch.kerberos.enable-debug-logs")
    public KerberosSecurityConfig setDebugEnabled(boolean debugEnabled)
    {
        this.debugEnabled = debugEnabled;
        return this;
    }

    public String getKrb5Config()
    {
        return krb5Config;
    }

    @Config("elasticsearch.kerberos.krb5.config")
    public KerberosSecurityConfig setKrb5Config(String krb5Config)
    {
        this.krb5Config = krb5Config;
        return this;
    }
}
