/*
 * Builds a coordinator registry, service registry and leader election that share a single
 * ZooKeeper helper made from the config, and closes that helper on close.
 */
package com.huawei.hetu.highavailability.zookeeper;

import com.huawei.hetu.highavailability.CoordinatorRegistry;
import com.huawei.hetu.highavailability.HighAvailability;
import com.huawei.hetu.highavailability.HighAvailabilityConfig;
import com.huawei.hetu.highavailability.LeaderElection;
import com.huawei.hetu.highavailability.ServiceRegistry;

/**
 * ZooKeeper based high availability, providing coordinator registry, service registry and leader election.
 */
public class ZooKeeperHighAvailability
        implements HighAvailability
{
    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    public ZooKeeperHighAvailability(HighAvailabilityConfig highAvailabilityConfig)
            throws Exception
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        // The helper is created once here and handed to every object the getters return; any
        // exception from building it propagates out of this constructor.
        this.zooKeeperHelper = new ZooKeeperHelper(highAvailabilityConfig);
    }

    @Override
    public CoordinatorRegistry getCoordinatorRegistry()
    {
        // Each call builds a new object instead of caching one, though all of them share the same
        // helper.
        return new ZooKeeperCoordinatorRegistry(highAvailabilityConfig, zooKeeperHelper);
    }

    @Override
    public ServiceRegistry getServiceRegistry()
    {
        return new ZooKeeperServiceRegistry(highAvailabilityConfig, zooKeeperHelper);
    }

    @Override
    public LeaderElection getLeaderElection()
    {
        return new ZooKeeperLeaderElection(highAvailabilityConfig, zooKeeperHelper);
    }

    @Override
    public void close()
            throws Exception
    {
        // Closes the helper that every previously returned registry and election was given.
        this.zooKeeperHelper.close();
    }
}
