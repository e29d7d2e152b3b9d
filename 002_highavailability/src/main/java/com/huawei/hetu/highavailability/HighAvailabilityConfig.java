/*
 * Holds the high availability settings, which airlift binds from configuration properties through
 * the @Config setters. Each setter returns this, so the settings can also be built by chaining, as
 * parseHighAvailabilityConfig does. Unset fields keep Java defaults (null strings, zero ints),
 * except the mode, which starts at NONE, and the update interval, which starts at five seconds.
 */
package com.huawei.hetu.highavailability;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.LegacyConfig;
import io.airlift.units.Duration;

import java.util.concurrent.TimeUnit;

public class HighAvailabilityConfig
{
    /**
     * NONE is the default, so unless a mode is configured, createHighAvailability yields null and
     * isHighAvailabilityEnabled reports false.
     */
    private HighAvailabilityMode highAvailabilityMode = HighAvailabilityMode.NONE;

    private String environment;

    private String zooKeeperUri;

    /**
     * The code gives no unit for this or the other integer ZooKeeper settings; it only stores and
     * returns the value.
     */
    private int zooKeeperConnectionTimeout;

    private int zooKeeperSessionTimeout;

    private int zooKeeperRetryWait;

    private int zooKeeperMaxRetries;

    /**
     * Apart from the mode, this is the only field that starts with a non-default value;
     * parseHighAvailabilityConfig replaces it with zero seconds.
     */
    private Duration zooKeeperUpdateInterval = new Duration(5, TimeUnit.SECONDS);

    public HighAvailabilityMode getHighAvailabilityMode()
    {
        return highAvailabilityMode;
    }

    @Config("high-availability.mode")
    @ConfigDescription("high availability mode")
    public HighAvailabilityConfig setHighAvailabilityMode(HighAvailabilityMode highAvailabilityMode)
    {
        this.highAvailabilityMode = highAvailabilityMode;
        return this;
    }

    public String getEnvironment()
    {
        return environment;
    }

    /**
     * The legacy annotation also accepts the older node.environment property for this value; when
     * a config is built from a URI, this field receives the ZooKeeper namespace instead.
     */
    @Config("high-availability.environment")
    @LegacyConfig("node.environment")
    public HighAvailabilityConfig setEnvironment(String environment)
    {
        this.environment = environment;
        return this;
    }

    public String getZooKeeperUri()
    {
        return zooKeeperUri;
    }

    @Config("high-availability.zookeeper.uri")
    @ConfigDescription("zookeeper uri")
    public HighAvailabilityConfig setZooKeeperUri(String zooKeeperUri)
    {
        this.zooKeeperUri = zooKeeperUri;
        return this;
    }

    public int getZooKeeperConnectionTimeout()
    {
        return zooKeeperConnectionTimeout;
    }

    @Config("high-availability.zookeeper.connection.timeout")
    @ConfigDescription("zookeeper connection timeout")
    public HighAvailabilityConfig setZooKeeperConnectionTimeout(int zooKeeperConnectionTimeout)
    {
        this.zooKeeperConnectionTimeout = zooKeeperConnectionTimeout;
        return this;
    }

    public int getZooKeeperSessionTimeout()
    {
        return zooKeeperSessionTimeout;
    }

    @Config("high-availability.zookeeper.session.timeout")
    @ConfigDescription("zookeeper session timeout")
    public HighAvailabilityConfig setZooKeeperSessionTimeout(int zooKeeperSessionTimeout)
    {
        this.zooKeeperSessionTimeout = zooKeeperSessionTimeout;
        return this;
    }

    public int getZooKeeperRetryWait()
    {
        return zooKeeperRetryWait;
    }

    @Config("high-availability.zookeeper.retry.wait")
    @ConfigDescription("zookeeper retry wait")
    public HighAvailabilityConfig setZooKeeperRetryWait(int zooKeeperRetryWait)
    {
        this.zooKeeperRetryWait = zooKeeperRetryWait;
        return this;
    }

    public int getZooKeeperMaxRetries()
    {
        return zooKeeperMaxRetries;
    }

    /**
     * Both the current name and the legacy property name set this value.
     */
    @Config("high-availability.zookeeper.max.retries")
    @LegacyConfig("high-availability.zookeeper.max.retires")
    @ConfigDescription("zookeeper max retries")
    public HighAvailabilityConfig setZooKeeperMaxRetries(int zooKeeperMaxRetries)
    {
        this.zooKeeperMaxRetries = zooKeeperMaxRetries;
        return this;
    }

    public Duration getZooKeeperUpdateInterval()
    {
        return zooKeeperUpdateInterval;
    }

    @Config("high-availability.zookeeper.update-interval")
    @ConfigDescription("zookeeper update interval")
    public HighAvailabilityConfig setZooKeeperUpdateInterval(Duration zooKeeperUpdateInterval)
    {
        // The value is stored as given, so the zero duration passed by parseHighAvailabilityConfig
        // is kept unchanged.
        this.zooKeeperUpdateInterval = zooKeeperUpdateInterval;
        return this;
    }
}
