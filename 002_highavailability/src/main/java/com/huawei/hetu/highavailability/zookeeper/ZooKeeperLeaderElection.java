/*
 * Runs leader election for this node through a Curator LeaderLatch on the environment's leader
 * znode path and exposes the result as a flag. start builds the latch, attaches an inner listener
 * that sets or clears the flag as Curator reports gaining or losing leadership, then starts the
 * latch. stop detaches the listener, closes the latch and clears the flag. Both return early with
 * a warning when the helper supplied no client at construction, and isLeader stays false until the
 * listener first fires.
 */
package com.huawei.hetu.highavailability.zookeeper;

import com.huawei.hetu.highavailability.HighAvailabilityConfig;
import com.huawei.hetu.highavailability.LeaderElection;

import io.airlift.log.Logger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

/**
 * Leader election based on a Curator LeaderLatch.
 */
public class ZooKeeperLeaderElection
        implements LeaderElection
{
    private final Logger log = Logger.get(ZooKeeperLeaderElection.class);

    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    private final CuratorFramework client;

    private static final String LEADER_ZNODE_NAME = "leader";

    private LeaderLatch leaderLatch;

    private LeaderLatchListener leaderLatchListener;

    /**
     * Written by the latch listener's callbacks and read by isLeader on other threads, hence
     * volatile.
     */
    private volatile boolean isLeader;

    public ZooKeeperLeaderElection(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        this.zooKeeperHelper = zooKeeperHelper;
        // The client is captured once here, so if it is null at construction, start and stop do
        // nothing but log a warning.
        this.client = zooKeeperHelper.getClient();
    }

    @Override
    public void start()
            throws Exception
    {
        if (client == null) {
            log.warn("When start leader election, there is no ZooKeeper client connection.");
            return;
        }

        zooKeeperHelper.checkParentZNodePath(LEADER_ZNODE_NAME);
        leaderLatch = new LeaderLatch(client, zooKeeperHelper.getEnvironmentZNodePath(LEADER_ZNODE_NAME));
        leaderLatchListener = new LeaderLatchListenerImpl();
        // The listener is attached before the latch starts so that a leadership grant arriving
        // right after start is not missed.
        leaderLatch.addListener(leaderLatchListener);
        leaderLatch.start();
        log.info("Start leader election success.");
    }

    @Override
    public void stop()
            throws Exception
    {
        if (client == null) {
            log.warn("When stop leader election, there is no ZooKeeper client connection.");
            return;
        }

        // leaderLatch is still null if start was never called or returned early; closing the latch
        // withdraws this node from the election.
        if (null != leaderLatch) {
            leaderLatch.removeListener(leaderLatchListener);
            leaderLatch.close();
        }

        // Cleared directly because the listener was removed above and will not report the loss of
        // leadership.
        isLeader = false;
        log.info("Stop leader election success.");
    }

    @Override
    public boolean isLeader()
    {
        return this.isLeader;
    }

    /**
     * Tracks leadership changes of this node.
     */
    private class LeaderLatchListenerImpl
            implements LeaderLatchListener
    {
        @Override
        public void isLeader()
        {
            ZooKeeperLeaderElection.this.isLeader = true;
            log.info("this node is leader.");
        }

        @Override
        public void notLeader()
        {
            ZooKeeperLeaderElection.this.isLeader = false;
            log.info("right now, this node was not leader.");
        }
    }
}
