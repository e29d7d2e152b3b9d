/*
 * Keeps one JSON-serialized CoordinatorDescriptor per node id in an ephemeral znode under the
 * environment's coordinator path, through ZooKeeperHelper. Registering replaces any znode already
 * there for the id. getAllCoordinators lists the children and parses each one, and
 * selectCoordinator picks from that list according to the configured high availability mode.
 * Register and unregister are synchronized on the instance; the reads are not.
 */
package com.huawei.hetu.highavailability.zookeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.huawei.hetu.highavailability.CoordinatorDescriptor;
import com.huawei.hetu.highavailability.CoordinatorRegistry;
import com.huawei.hetu.highavailability.HighAvailabilityConfig;
import com.huawei.hetu.highavailability.HighAvailabilityMode;

import io.airlift.log.Logger;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.zookeeper.CreateMode;

/**
 * Coordinator registry that stores each coordinator descriptor in its own ephemeral znode.
 */
public class ZooKeeperCoordinatorRegistry
        implements CoordinatorRegistry
{
    private final Logger log = Logger.get(ZooKeeperCoordinatorRegistry.class);

    /**
     * Child path under the environment: with environment "example", node "coordinator-1" lives at
     * /example/coordinator/coordinator-1.
     */
    private static final String COORDINATOR_ZNODE_NAME = "coordinator";

    /**
     * Turns a descriptor into the znode's string data and parses it back, so writer and reader
     * share CoordinatorDescriptor's JSON form.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    public ZooKeeperCoordinatorRegistry(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        this.zooKeeperHelper = zooKeeperHelper;
    }

    @Override
    public synchronized void registerCoordinator(String nodeId, CoordinatorDescriptor coordinatorDescriptor)
            throws Exception
    {
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(COORDINATOR_ZNODE_NAME, nodeId);
        // ZooKeeper refuses to create a node that already exists, so a stale entry for the same id
        // is removed first and the new node belongs to this client's session.
        if (zooKeeperHelper.exists(znodePath)) {
            zooKeeperHelper.deleteNode(znodePath, true);
        }
        // Ephemeral: ZooKeeper drops the node when this client's session ends, so a coordinator
        // that loses its session disappears from getAllCoordinators.
        zooKeeperHelper.createNode(znodePath, objectMapper.writeValueAsString(coordinatorDescriptor), CreateMode.EPHEMERAL);

        log.info("Register coordinator %s to zookeeper success.", nodeId);
    }

    @Override
    public synchronized void unregisterCoordinator(String nodeId)
            throws Exception
    {
        zooKeeperHelper.deleteNode(zooKeeperHelper.getEnvironmentZNodePath(COORDINATOR_ZNODE_NAME, nodeId), true);

        log.info("Unregister coordinator %s from zookeeper success.", nodeId);
    }

    @Override
    public List<CoordinatorDescriptor> getAllCoordinators()
            throws Exception
    {
        ImmutableList.Builder<CoordinatorDescriptor> coordinators = ImmutableList.builder();
        // listNodes gives an empty list when the coordinator path does not exist yet, so no
        // registrations yield an empty result rather than an error.
        for (String node : zooKeeperHelper.listNodes(zooKeeperHelper.getEnvironmentZNodePath(COORDINATOR_ZNODE_NAME))) {
            String nodeData = zooKeeperHelper.getData(zooKeeperHelper.getEnvironmentZNodePath(COORDINATOR_ZNODE_NAME, node));
            coordinators.add(objectMapper.readValue(nodeData, CoordinatorDescriptor.class));
        }
        return coordinators.build();
    }

    @Override
    public URI selectCoordinator(URI requester)
            throws Exception
    {
        List<CoordinatorDescriptor> coordinators = getAllCoordinators();
        if (coordinators.isEmpty()) {
            throw new Exception("There is no coordinator in zookeeper: " + highAvailabilityConfig.getEnvironment());
        }

        HighAvailabilityMode highAvailabilityMode = highAvailabilityConfig.getHighAvailabilityMode();
        switch (highAvailabilityMode) {
            // Any coordinator can serve the requester: pick one at random.
            case ZOOKEEPER_AA:
                // Uniform index in [0, size): with two coordinators, each is chosen with
                // probability one half.
                return coordinators.get(ThreadLocalRandom.current().nextInt(coordinators.size())).getUri();

            // Only the coordinator marked as leader serves.
            case ZOOKEEPER_ON_YARN:
            case ZOOKEEPER_AP:
                // Returns the first flagged leader in the order listNodes gives; when none is
                // flagged, the break falls through to the exception below.
                for (CoordinatorDescriptor coordinator : coordinators) {
                    if (coordinator.isLeader()) {
                        return coordinator.getUri();
                    }
                }
                break;

            default:
                throw new Exception("High availability mode " + highAvailabilityMode + " is not supported.");
        }

        throw new Exception("There is no leader coordinator for " + requester + " by mode " + highAvailabilityMode);
    }
}
