package com.huawei.hetu.examples;

import com.huawei.hetu.highavailability.CoordinatorDescriptor;
import com.huawei.hetu.highavailability.CoordinatorRegistry;
import com.huawei.hetu.highavailability.HighAvailability;
import com.huawei.hetu.highavailability.HighAvailabilityConfig;
import com.huawei.hetu.highavailability.HighAvailabilityMode;
import com.huawei.hetu.highavailability.LeaderElection;
import com.huawei.hetu.highavailability.ServiceRegistry;

import io.airlift.discovery.client.ServiceDescriptor;
import io.airlift.discovery.client.ServiceState;

import java.net.URI;

import static com.huawei.hetu.highavailability.HighAvailabilityUtils.createHighAvailability;
import static com.huawei.hetu.highavailability.HighAvailabilityUtils.parseHighAvailabilityConfig;
import static io.airlift.discovery.client.ServiceDescriptor.serviceDescriptor;

/**
 * A caller of the high-availability library: a coordinator that registers itself and
 * its service and runs for leader, and a JDBC client that finds the service from its URL.
 */
public final class HighAvailabilityExample
{
    /**
     * Used both as the configured environment and as zooKeeperNamespace in the client URI, so both
     * instances are pointed at the same name.
     */
    private static final String ENVIRONMENT = "example";

    private HighAvailabilityExample()
    {
    }

    public static void main(String[] args)
            throws Exception
    {
        String zooKeeper = args.length > 0 ? args[0] : "127.0.0.1:2181";
        // ZooKeeperHelper reads both timeouts and the retry wait as milliseconds: 10 s to connect,
        // a 30 s session, and retries starting at 1 s, at most 3.
        HighAvailabilityConfig config = new HighAvailabilityConfig()
                .setHighAvailabilityMode(HighAvailabilityMode.ZOOKEEPER_AP)
                .setEnvironment(ENVIRONMENT)
                .setZooKeeperUri(zooKeeper)
                .setZooKeeperConnectionTimeout(10000)
                .setZooKeeperSessionTimeout(30000)
                .setZooKeeperRetryWait(1000)
                .setZooKeeperMaxRetries(3);

        try (HighAvailability highAvailability = createHighAvailability(config)) {
            CoordinatorRegistry coordinators = highAvailability.getCoordinatorRegistry();
            // Exactly one coordinator is flagged leader; under ZooKeeperCoordinatorRegistry's AP
            // rule, its URI, on port 8080, is the one selected.
            coordinators.registerCoordinator("coordinator-1", new CoordinatorDescriptor("coordinator-1", URI.create("http://127.0.0.1:8080"), true));
            coordinators.registerCoordinator("coordinator-2", new CoordinatorDescriptor("coordinator-2", URI.create("http://127.0.0.1:8081"), false));
            for (CoordinatorDescriptor coordinator : coordinators.getAllCoordinators()) {
                System.out.printf("registered coordinator: %s %s leader=%s%n", coordinator.getNodeId(), coordinator.getUri(), coordinator.isLeader());
            }
            System.out.println("selected coordinator: " + coordinators.selectCoordinator(URI.create("http://127.0.0.1:9000")));

            ServiceRegistry services = highAvailability.getServiceRegistry();
            services.registerService("service-1", service("service-1", "http://127.0.0.1:8080", true));
            services.registerService("service-2", service("service-2", "http://127.0.0.1:8081", false));
            for (ServiceDescriptor service : services.getAllServices()) {
                System.out.printf("registered service: %s %s %s%n", service.getNodeId(), service.getState(), service.getProperties());
            }
            System.out.println("selected service: " + services.selectService().getNodeId());

            LeaderElection election = highAvailability.getLeaderElection();
            election.start();
            // Polls every 100 ms with no upper bound, so main blocks until this process is
            // elected.
            while (!election.isLeader()) {
                Thread.sleep(100);
            }
            System.out.println("leading: " + election.isLeader());

            URI uri = URI.create("lk://" + zooKeeper + "/?serviceDiscoveryMode=zooKeeper&zooKeeperNamespace=" + ENVIRONMENT);
            // This inner instance is closed before the election stops and the entries are removed,
            // so its read happens while both services are still registered.
            try (HighAvailability client = createHighAvailability(parseHighAvailabilityConfig(uri))) {
                ServiceDescriptor service = client.getServiceRegistry().selectService();
                System.out.printf("service from %s: %s %s%n", uri, service.getNodeId(), service.getProperties().get("http"));
            }

            // isLeader is printed again after stop to show the change.
            election.stop();
            System.out.println("leading after stop: " + election.isLeader());
            services.unregisterService("service-1");
            services.unregisterService("service-2");
            coordinators.unregisterCoordinator("coordinator-1");
            coordinators.unregisterCoordinator("coordinator-2");
            System.out.println("unregistered; coordinators left: " + coordinators.getAllCoordinators().size() + ", services left: " + services.getAllServices().size());
        }
    }

    /**
     * Builds a "presto" service descriptor in RUNNING state whose http property holds the URI and
     * whose isLeader property holds "true" or "false".
     */
    private static ServiceDescriptor service(String nodeId, String uri, boolean leader)
    {
        return serviceDescriptor("presto")
                .setNodeId(nodeId)
                .setState(ServiceState.RUNNING)
                .addProperty("http", uri)
                .addProperty("isLeader", String.valueOf(leader))
                .build();
    }
}
