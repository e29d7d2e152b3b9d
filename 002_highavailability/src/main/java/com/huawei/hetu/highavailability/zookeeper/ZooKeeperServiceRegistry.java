/*
 * Stores service descriptors as ephemeral JSON znodes under the environment's service path and
 * answers reads from an in-memory snapshot. registerService and unregisterService write to
 * ZooKeeper, then refresh the snapshot at once. The constructor calls start, which refreshes once
 * on the calling thread and then on a daemon scheduler at the configured interval.
 * updateServiceCache rebuilds the snapshot by listing and parsing every child znode, shuffling the
 * result and swapping in an immutable copy, so readers never see a partial list. selectService
 * picks a descriptor from that snapshot according to the high availability mode, and stop cancels
 * the refresh and shuts the executor down.
 */
package com.huawei.hetu.highavailability.zookeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.huawei.hetu.highavailability.HighAvailabilityConfig;
import com.huawei.hetu.highavailability.HighAvailabilityMode;
import com.huawei.hetu.highavailability.ServiceRegistry;

import io.airlift.concurrent.Threads;
import io.airlift.discovery.client.ServiceDescriptor;
import io.airlift.discovery.client.ServiceState;
import io.airlift.log.Logger;
import io.airlift.units.Duration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;

import org.apache.zookeeper.CreateMode;
import org.weakref.jmx.Managed;

/**
 * Service registry that stores service descriptors in ZooKeeper and caches them periodically.
 */
public class ZooKeeperServiceRegistry
        implements ServiceRegistry
{
    private final Logger log = Logger.get(ZooKeeperHighAvailability.class);

    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    private static final String SERVICE_ZNODE_NAME = "service";

    private Duration updateInterval;

    /**
     * Starts as an empty list, so readers never get null before the first refresh; each refresh
     * replaces the whole list instead of changing it.
     */
    private final AtomicReference<List<ServiceDescriptor>> serviceDescriptors = new AtomicReference<>(ImmutableList.of());

    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(Threads.daemonThreadsNamed("zookeeper-registry-%s"));

    private ScheduledFuture<?> scheduledFuture;

    public ZooKeeperServiceRegistry(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        // With a zero or negative interval no periodic refresh is scheduled, and the cache then
        // changes only on register or unregister.
        this.updateInterval = highAvailabilityConfig.getZooKeeperUpdateInterval();
        this.zooKeeperHelper = zooKeeperHelper;
        start();
    }

    @Override
    public synchronized void registerService(String id, ServiceDescriptor serviceDescriptor)
            throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME, id);
        // An existing node with the same id is removed first, so registering an id again replaces
        // its descriptor.
        if (zooKeeperHelper.exists(znodePath)) {
            zooKeeperHelper.deleteNode(znodePath, true);
        }
        // An ephemeral znode is removed by ZooKeeper when the creating session ends, so a node
        // that dies drops out of the list at the next refresh.
        zooKeeperHelper.createNode(znodePath, objectMapper.writeValueAsString(serviceDescriptor), CreateMode.EPHEMERAL);
        updateServiceCache();

        log.info("Register service descriptor information to zookeeper success.");
    }

    @Override
    public synchronized void unregisterService(String id)
            throws Exception
    {
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME, id);
        zooKeeperHelper.deleteNode(znodePath, true);
        updateServiceCache();

        log.info("Unregister service descriptor information from zookeeper success.");
    }

    @Override
    public List<ServiceDescriptor> getAllServices()
            throws Exception
    {
        return serviceDescriptors.get();
    }

    /**
     * check whether the service is marked as leader.
     * @param serviceDescriptor the object of ServiceDescriptor
     * @return true if the isLeader property is "true"
     */
    private boolean isLeaderService(ServiceDescriptor serviceDescriptor)
    {
        return serviceDescriptor.getProperties().get("isLeader") != null && serviceDescriptor.getProperties().get("isLeader").equals("true");
    }

    @Override
    public ServiceDescriptor selectService()
            throws Exception
    {
        // The snapshot is read once, so the whole selection works on one list even if a refresh
        // swaps it meanwhile.
        List<ServiceDescriptor> serviceDescriptors = this.serviceDescriptors.get();
        if (serviceDescriptors == null || serviceDescriptors.isEmpty()) {
            throw new SQLException("There is no service in zookeeper: " + highAvailabilityConfig.getEnvironment());
        }

        HighAvailabilityMode highAvailabilityMode = highAvailabilityConfig.getHighAvailabilityMode();
        switch (highAvailabilityMode) {
            // Select a running service starting from a random position.
            case ZOOKEEPER_AA:
                Random random = new Random();
                // Example: with 4 descriptors and startIndex 2, the two loops check indices 2, 3,
                // then 0, 1, so each descriptor is tried once and the first running one wins.
                int startIndex = random.nextInt(serviceDescriptors.size());
                int nodeNum = serviceDescriptors.size();
                for (int index = startIndex; index < nodeNum; index++) {
                    ServiceDescriptor descriptor = serviceDescriptors.get(index);
                    if (descriptor.getState() == ServiceState.RUNNING) {
                        return descriptor;
                    }
                }
                for (int index = 0; index < startIndex; index++) {
                    ServiceDescriptor descriptor = serviceDescriptors.get(index);
                    if (descriptor.getState() == ServiceState.RUNNING) {
                        return descriptor;
                    }
                }
                break;

            // Select the running service marked as leader.
            case ZOOKEEPER_ON_YARN:
            case ZOOKEEPER_AP:
                // Returns the first running descriptor whose isLeader property is "true"; because
                // the cache is shuffled, which one wins when several are marked can change between
                // refreshes.
                for (ServiceDescriptor descriptor : serviceDescriptors) {
                    if (descriptor.getState() == ServiceState.RUNNING && isLeaderService(descriptor)) {
                        return descriptor;
                    }
                }
                break;

            default:
                throw new Exception("High availability mode " + highAvailabilityMode + " is not supported.");
        }

        // Reached when no descriptor meets the mode's condition, for example when none is RUNNING.
        throw new Exception("There is no invalid service by mode " + highAvailabilityMode);
    }

    public synchronized void start()
    {
        // Makes start do nothing when there is no helper or a refresh is already scheduled.
        if (zooKeeperHelper == null || scheduledFuture != null) {
            return;
        }
        Runnable update = () -> {
            try {
                updateServiceCache();
            }
            catch (Throwable e) {
                log.error(e, "Unexpected exception from service inventory update");
            }
        };
        // The first refresh runs on the caller's thread, inside the constructor, so the cache is
        // filled before construction returns; any failure is only logged.
        update.run();
        if (updateInterval.toMillis() > 0) {
            scheduledFuture = executorService.scheduleAtFixedRate(update, updateInterval.toMillis(), updateInterval.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @PreDestroy
    public synchronized void stop()
    {
        if (scheduledFuture != null) {
            // cancel(true) also interrupts a refresh that is running at that moment.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        // The executor is shut down even when nothing was scheduled, such as with a zero interval.
        executorService.shutdownNow();
    }

    @Managed
    private void updateServiceCache()
            throws Exception
    {
        List<ServiceDescriptor> descriptors = new ArrayList<>();
        List<String> serviceNodes = zooKeeperHelper.listNodes(zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME));
        // A null or empty listing clears the snapshot rather than keeping stale descriptors.
        if (serviceNodes == null || serviceNodes.isEmpty()) {
            serviceDescriptors.set(ImmutableList.of());
            return;
        }

        for (String serverNode : serviceNodes) {
            // Any failure to read or parse one child aborts the refresh before the set below,
            // leaving the previous snapshot in place.
            String nodeData = zooKeeperHelper.getData(zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME, serverNode));
            ObjectMapper objectMapper = new ObjectMapper();
            descriptors.add(objectMapper.readValue(nodeData, ServiceDescriptor.class));
        }
        // Shuffling means callers of getAllServices do not see the znode listing order.
        Collections.shuffle(descriptors);
        serviceDescriptors.set(ImmutableList.copyOf(descriptors));
    }
}
