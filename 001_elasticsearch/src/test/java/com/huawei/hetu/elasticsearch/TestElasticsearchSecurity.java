/*
 * Checks the Authorization header the connector sends under each security mode: password, AWS
 * signing and Kerberos. Each test gives the shared helper a WWW-Authenticate challenge (or none)
 * and connector properties. The helper starts a local HTTP listener, makes the plugin found by
 * ServiceLoader build a connector pointed at it and does a table lookup to trigger a request. The
 * Kerberos test also runs an embedded KDC for the run. Each test then matches the recorded header
 * against the expected scheme.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.Iterables;
import com.sun.net.httpserver.HttpServer;

import io.prestosql.spi.Plugin;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.EngineConnectorContext;
import io.prestosql.spi.connector.SchemaTableName;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each security mode against a listener on 127.0.0.1 that records the Authorization header it is sent.
 */
class TestElasticsearchSecurity
{
    @Test
    void testPassword()
            throws Exception
    {
        // The Basic challenge makes the listener reject a header-less first request, so a client
        // that does not send credentials up front is still prompted.
        String authorization = authorization("Basic realm=\"es\"", Map.of("elasticsearch.security", "PASSWORD", "elasticsearch.auth.user", "user", "elasticsearch.auth.password", "secret"));
        // Basic auth is the Base64 of "user:password" in UTF-8.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), authorization);
    }

    @Test
    void testAws()
            throws Exception
    {
        // With no challenge, the listener records the very first request whatever it carries.
        String authorization = authorization(null, Map.of("elasticsearch.security", "AWS", "elasticsearch.aws.region", "eu-west-1",
                "elasticsearch.aws.access-key", "AKIDEXAMPLE", "elasticsearch.aws.secret-key", "secret"));
        // Date, signature and signed headers change per run, so only the signature format is
        // checked: eight-digit date, region, service "es" and 64 hex digits.
        assertTrue(authorization.matches("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/\\d{8}/eu-west-1/es/aws4_request, SignedHeaders=.*host.*, Signature=[0-9a-f]{64}"), authorization);
    }

    @Test
    void testKerberos()
            throws Exception
    {
        File directory = Files.createTempDirectory("kdc").toFile();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(directory);
        kdc.setKdcHost("127.0.0.1");
        kdc.setAllowUdp(false);
        // Binding port 0 and closing the socket at once gives a free TCP port for the KDC.
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        // init must come before start; the KDC's work directory is where the krb5.conf passed to
        // the connector is read from.
        kdc.init();
        kdc.start();
        File keytab = new File(directory, "client.keytab");
        // The keytab holds the client principal plus HTTP service principals under both names the
        // listener may be reached by.
        kdc.createAndExportPrincipals(keytab, "client", "HTTP/localhost", "HTTP/127.0.0.1");
        try {
            String authorization = authorization("Negotiate", Map.of("elasticsearch.security", "KERBEROS", "elasticsearch.kerberos.principal", "client@" + kdc.getKdcConfig().getKdcRealm(),
                    "elasticsearch.kerberos.keytab", keytab.getPath(), "elasticsearch.kerberos.krb5.config", new File(directory, "krb5.conf").getPath()));
            // A SPNEGO token is long Base64 text, so at least 100 such characters are required
            // rather than exact bytes.
            assertTrue(authorization.matches("Negotiate [A-Za-z0-9+/=]{100,}"), authorization);
        }
        finally {
            // Stopping in finally keeps the KDC from outliving a failed assertion.
            kdc.stop();
        }
    }

    /**
     * The Authorization header of the connector's first request that carries one; the listener answers 401 with the
     * challenge to a request without one, when there is a challenge.
     */
    private static String authorization(String challenge, Map<String, String> properties)
            throws Exception
    {
        // Headers are recorded in arrival order; only the first one is returned.
        List<String> authorizations = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null && challenge != null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
                // Length -1 sends the response with no body.
                exchange.sendResponseHeaders(401, -1);
            }
            else {
                authorizations.add(authorization);
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        // The Map.of argument is immutable, so a copy takes the host and port.
        Map<String, String> config = new HashMap<>(properties);
        config.put("elasticsearch.host", "127.0.0.1");
        config.put("elasticsearch.port", String.valueOf(server.getAddress().getPort()));
        // getOnlyElement fails unless exactly one Plugin and one factory are found.
        Connector connector = Iterables.getOnlyElement(Iterables.getOnlyElement(ServiceLoader.load(Plugin.class)).getConnectorFactories())
                .create("elasticsearch", config, new EngineConnectorContext());
        try {
            // The lookup only serves to make the connector send a request; its result is ignored.
            connector.getMetadata(connector.beginTransaction(true)).getTableHandle(null, new SchemaTableName("default", "secured"));
            // Throws IndexOutOfBoundsException if no request reached the success branch.
            return authorizations.get(0);
        }
        finally {
            // Shutdown order: connector first, then the listener it talks to.
            connector.shutdown();
            server.stop(0);
        }
    }
}
