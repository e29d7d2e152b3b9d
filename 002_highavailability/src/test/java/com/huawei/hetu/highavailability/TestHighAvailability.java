/*
 * Tests the ZooKeeper-backed high-availability layer against one in-process ZooKeeper server,
 * started before all tests and closed after them. Each test builds clients through config() with
 * its own environment name. That name acts as the ZooKeeper namespace (a URI's zooKeeperNamespace
 * parses into it), so tests sharing the server don't see each other's entries. An active-passive
 * (AP) client and an active-active (AA) client in the same environment see the same entries. The
 * tests cover creation, the coordinator and service registries with their selection rules, leader
 * election, and building a config from a connection URI.
 */
package com.huawei.hetu.highavailability;

import com.huawei.hetu.highavailability.zookeeper.ZooKeeperHighAvailability;

import io.airlift.discovery.client.ServiceDescriptor;
import io.airlift.discovery.client.ServiceState;

import java.net.URI;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.huawei.hetu.highavailability.HighAvailabilityMode.ZOOKEEPER_AA;
import static com.huawei.hetu.highavailability.HighAvailabilityMode.ZOOKEEPER_AP;
import static com.huawei.hetu.highavailability.HighAvailabilityUtils.createHighAvailability;
import static com.huawei.hetu.highavailability.HighAvailabilityUtils.parseHighAvailabilityConfig;
import static io.airlift.discovery.client.ServiceDescriptor.serviceDescriptor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestHighAvailability
{
    /**
     * Curator's in-process ZooKeeper. Its connect string goes into every config, so all tests
     * share this one server.
     */
    private static TestingServer server;

    @BeforeAll
    public static void startZooKeeper()
            throws Exception
    {
        server = new TestingServer();
    }

    @AfterAll
    public static void stopZooKeeper()
            throws Exception
    {
        server.close();
    }

    private static HighAvailabilityConfig config(HighAvailabilityMode mode, String environment)
    {
        // Only mode and environment vary between calls. The connection and retry settings are the
        // same for every client.
        return new HighAvailabilityConfig()
                .setHighAvailabilityMode(mode)
                .setEnvironment(environment)
                .setZooKeeperUri(server.getConnectString())
                .setZooKeeperConnectionTimeout(10000)
                .setZooKeeperSessionTimeout(10000)
                .setZooKeeperRetryWait(100)
                .setZooKeeperMaxRetries(3);
    }

    private static ServiceDescriptor service(String nodeId, ServiceState state, boolean leader)
    {
        // The leader flag travels as the string property "isLeader", either "true" or "false". The
        // AP tests expect the entry marked "true" to be the one chosen.
        return serviceDescriptor("presto").setNodeId(nodeId).setState(state).addProperty("isLeader", String.valueOf(leader)).build();
    }

    @Test
    public void testCreateAndClose()
            throws Exception
    {
        // A default config yields null rather than a high-availability object.
        assertNull(createHighAvailability(new HighAvailabilityConfig()));
        HighAvailability highAvailability = createHighAvailability(config(ZOOKEEPER_AP, "create"));
        assertInstanceOf(ZooKeeperHighAvailability.class, highAvailability);
        highAvailability.close();
    }

    @Test
    public void testCoordinatorRegistry()
            throws Exception
    {
        try (HighAvailability ap = createHighAvailability(config(ZOOKEEPER_AP, "coordinators"));
                HighAvailability aa = createHighAvailability(config(ZOOKEEPER_AA, "coordinators"))) {
            CoordinatorRegistry registry = ap.getCoordinatorRegistry();
            // With nothing registered yet, selection fails.
            assertThrows(Exception.class, () -> registry.selectCoordinator(URI.create("http://client")));
            registry.registerCoordinator("c1", new CoordinatorDescriptor("c1", URI.create("http://c1:8080"), false));
            // Only c2 passes true as the third argument, so c2 is the leader the AP registry is
            // expected to pick.
            registry.registerCoordinator("c2", new CoordinatorDescriptor("c2", URI.create("http://c2:8080"), true));
            Set<String> ids = registry.getAllCoordinators().stream().map(CoordinatorDescriptor::getNodeId).collect(Collectors.toSet());
            assertEquals(Set.of("c1", "c2"), ids);
            assertEquals(URI.create("http://c2:8080"), registry.selectCoordinator(URI.create("http://client")));

            registry.unregisterCoordinator("c2");
            // In AP mode, losing the leader leaves nothing to select even though c1 is still
            // registered, and the message says so.
            Exception noLeader = assertThrows(Exception.class, () -> registry.selectCoordinator(URI.create("http://client")));
            assertTrue(noLeader.getMessage().contains("no leader coordinator"), noLeader.getMessage());
            // The AA registry reads the same entries but accepts the non-leader c1.
            assertEquals(URI.create("http://c1:8080"), aa.getCoordinatorRegistry().selectCoordinator(URI.create("http://client")));
            registry.unregisterCoordinator("c1");
            assertTrue(registry.getAllCoordinators().isEmpty());
        }
    }

    @Test
    public void testServiceRegistry()
            throws Exception
    {
        try (HighAvailability ap = createHighAvailability(config(ZOOKEEPER_AP, "services"));
                HighAvailability aa = createHighAvailability(config(ZOOKEEPER_AA, "services"))) {
            ServiceRegistry registry = ap.getServiceRegistry();
            Exception none = assertThrows(Exception.class, registry::selectService);
            // The message ends with the environment name, here "services".
            assertEquals("There is no service in zookeeper: services", none.getMessage());
            registry.registerService("s1", service("s1", ServiceState.RUNNING, false));
            registry.registerService("s2", service("s2", ServiceState.RUNNING, true));
            registry.registerService("s3", service("s3", ServiceState.STOPPED, false));
            assertEquals(3, registry.getAllServices().size());
            // AP picks the leader s2 over the running s1 and the stopped s3.
            assertEquals("s2", registry.selectService().getNodeId());

            ServiceRegistry activeActive = aa.getServiceRegistry();
            // Ten calls rather than one, because a single RUNNING result would not show that the
            // stopped s3 is never returned.
            for (int i = 0; i < 10; i++) {
                assertEquals(ServiceState.RUNNING, activeActive.selectService().getState());
            }

            // Removes every registration, so the registry is empty again.
            for (String id : new String[] {"s1", "s2", "s3"}) {
                registry.unregisterService(id);
            }
            assertTrue(registry.getAllServices().isEmpty());
        }
    }

    @Test
    public void testLeaderElection()
            throws Exception
    {
        try (HighAvailability highAvailability = createHighAvailability(config(ZOOKEEPER_AP, "election"))) {
            LeaderElection election = highAvailability.getLeaderElection();
            election.start();
            // Leadership may come after start() returns, so the test polls every 50 ms for up to
            // 10 seconds instead of checking once.
            long deadline = System.currentTimeMillis() + 10_000;
            while (!election.isLeader() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // As the only candidate in environment "election", this client is expected to win.
            assertTrue(election.isLeader());
            election.stop();
            // stop() is expected to give up leadership at once, with no waiting.
            assertFalse(election.isLeader());
        }
    }

    @Test
    public void testServiceDiscoveryFromUri()
            throws Exception
    {
        // This local name hides the static ZooKeeper server, which is why the URI below reaches it
        // through the class name.
        try (HighAvailability server = createHighAvailability(config(ZOOKEEPER_AP, "discovery"))) {
            server.getServiceRegistry().registerService("leader", service("leader", ServiceState.RUNNING, true));

            // The connect string becomes the URI's authority. serviceDiscoveryMode=zooKeeper and
            // zooKeeperNamespace=discovery are expected to parse into AP mode and environment
            // "discovery".
            URI uri = URI.create("lk://" + TestHighAvailability.server.getConnectString() + "/?serviceDiscoveryMode=zooKeeper&zooKeeperNamespace=discovery");
            HighAvailabilityConfig config = parseHighAvailabilityConfig(uri);
            assertEquals(ZOOKEEPER_AP, config.getHighAvailabilityMode());
            assertEquals("discovery", config.getEnvironment());
            try (HighAvailability client = createHighAvailability(config)) {
                // A client built from the URI alone finds the leader that the other object
                // registered in the same environment.
                assertEquals("leader", client.getServiceRegistry().selectService().getNodeId());
            }
        }
        // With no query parameters, the parsed mode is NONE.
        assertEquals(HighAvailabilityMode.NONE, parseHighAvailabilityConfig(URI.create("lk://localhost:2181/")).getHighAvailabilityMode());

        // A parameter with two equals signs is rejected, and the message quotes it in full.
        Exception malformed = assertThrows(Exception.class, () -> parseHighAvailabilityConfig(URI.create("lk://localhost:2181/?a=b=c")));
        assertEquals("Invalid format of connection property 'a=b=c' in URL", malformed.getMessage());
        // An unrecognised mode, eureka, is rejected with a message that names it.
        Exception unsupported = assertThrows(Exception.class,
                () -> parseHighAvailabilityConfig(URI.create("lk://localhost:2181/?serviceDiscoveryMode=eureka&zooKeeperNamespace=x")));
        assertEquals("Unsupported service discovery mode: eureka", unsupported.getMessage());
    }
}
