/*
 * Stand-in host, not part of the connector: a launcher of a real Elasticsearch 7.10.2 node,
 * run in-process from the Maven Central jars, for the connector's tests and examples.
 * It is a single-node cluster bound to 127.0.0.1 whose home is a temporary folder,
 * with the Netty4 (HTTP), Reindex (update/delete by query) and Painless (scripts) plugins.
 */
package stubs.elasticsearch;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class EmbeddedElasticsearch extends Node {
    public static final String CLUSTER_NAME = "embedded-elasticsearch";

    private final Path home;

    /**
     * Unlike Node(Environment), the plugins come from the classpath, not from the home's plugins
     * folder.
     */
    private EmbeddedElasticsearch(Settings settings, Path home) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "node"),
                List.of(Netty4Plugin.class, ReindexPlugin.class, PainlessPlugin.class), true);
        this.home = home;
    }

    /** Starts a node whose HTTP port is {@code port} (0 picks a free one; see {@link #getHttpAddress()}). */
    public static EmbeddedElasticsearch start(int port) {
        Path home;
        try {
            home = Files.createTempDirectory("elasticsearch-home");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Settings settings = Settings.builder()
                .put("cluster.name", CLUSTER_NAME)
                .put("node.name", "node")
                .put("path.home", home.toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("transport.port", 0)
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        LogConfigurator.configureWithoutConfig(settings);
        EmbeddedElasticsearch node = new EmbeddedElasticsearch(settings, home);
        try {
            node.start();
        } catch (NodeValidationException | RuntimeException e) {
            node.close();
            throw new IllegalStateException("Elasticsearch failed to start", e);
        }
        return node;
    }

    /** The bound HTTP address, as "127.0.0.1:PORT". */
    public String getHttpAddress() {
        TransportAddress address = injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress();
        return address.getAddress() + ":" + address.getPort();
    }

    /** The bound HTTP port. */
    public int getHttpPort() {
        return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    /** Stops the node and removes its temporary home. */
    @Override
    public synchronized void close() {
        try {
            super.close();
            awaitClose(10, TimeUnit.SECONDS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            deleteRecursively(home);
        }
    }

    private static void deleteRecursively(Path path) {
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException ignored) {
            // best effort: it is a temporary folder
        }
    }

    /** Runs a node on 127.0.0.1 at args[0] or 9200 until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        long started = System.nanoTime();
        EmbeddedElasticsearch node = start(port);
        System.out.printf("Elasticsearch 7.10.2 listening on http://%s (started in %.1f s); stop with Ctrl-C%n",
                node.getHttpAddress(), (System.nanoTime() - started) / 1e9);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            node.close();
            stopped.countDown();
        }));
        stopped.await();
    }
}
