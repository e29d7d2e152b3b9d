/*
 * Holds the option keys and the ZooKeeper mode value used to choose service discovery and its
 * namespace; it cannot be instantiated.
 */
package com.huawei.hetu.highavailability;

public class UriOption
{
    public static final String SERVICE_DISCOVERY_MODE = "serviceDiscoveryMode";

    public static final String SERVICE_DISCOVERY_MODE_ZOOKEEPER = "zooKeeper";

    public static final String ZOOKEEPER_NAMESPACE = "zooKeeperNamespace";

    private UriOption()
    {
    }
}
