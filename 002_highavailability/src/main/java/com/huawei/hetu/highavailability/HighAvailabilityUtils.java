/*
 * Turns high availability settings into a runtime object and builds those settings from a
 * connection URI. parseHighAvailabilityConfig reads the query through getParametersFromUriQuery
 * and returns either a ZooKeeper AP config or a default one whose mode is NONE.
 * createHighAvailability then maps NONE to null and any ZooKeeper mode to a
 * ZooKeeperHighAvailability, matching what isHighAvailabilityEnabled reports.
 */
package com.huawei.hetu.highavailability;

import com.huawei.hetu.highavailability.zookeeper.ZooKeeperHighAvailability;

import io.airlift.log.Logger;
import io.airlift.units.Duration;

import java.net.URI;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HighAvailabilityUtils
{
    private static Logger log = Logger.get(HighAvailabilityUtils.class);

    private HighAvailabilityUtils()
    {
    }

    public static HighAvailability createHighAvailability(HighAvailabilityConfig highAvailabilityConfig)
            throws Exception
    {
        HighAvailabilityMode highAvailabilityMode = highAvailabilityConfig.getHighAvailabilityMode();

        // All three ZooKeeper modes share one implementation, so any difference between them lies
        // inside ZooKeeperHighAvailability; callers must handle the null returned for NONE.
        switch (highAvailabilityMode) {
            case NONE:
                return null;
            case ZOOKEEPER_AA:
            case ZOOKEEPER_AP:
            case ZOOKEEPER_ON_YARN:
                return new ZooKeeperHighAvailability(highAvailabilityConfig);
            default:
                throw new Exception("High availability mode " + highAvailabilityMode + " is not supported.");
        }
    }

    public static boolean isHighAvailabilityEnabled(HighAvailabilityConfig highAvailabilityConfig)
    {
        HighAvailabilityMode mode = highAvailabilityConfig.getHighAvailabilityMode();
        // Lists the same three modes that createHighAvailability turns into a non-null object.
        return mode == HighAvailabilityMode.ZOOKEEPER_AP ||
                mode == HighAvailabilityMode.ZOOKEEPER_AA ||
                mode == HighAvailabilityMode.ZOOKEEPER_ON_YARN;
    }

    /**
     * Parses a query string of key=value pairs joined by '&'; a null or empty query gives an empty
     * map.
     */
    public static Map<String, String> getParametersFromUriQuery(String uriQuery)
            throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();

        if (uriQuery != null && !uriQuery.isEmpty()) {
            String[] queryValues = uriQuery.split("&");
            for (String queryValue : queryValues) {
                // Empty pieces come from doubled separators, as in "a=1&&b=2", and are skipped.
                if (queryValue.isEmpty()) {
                    continue;
                }

                // String.split drops trailing empty strings, so "a=" and "a" both yield one part
                // and map a to an empty value, while "a=b=c" yields three parts and throws.
                String[] keyValue = queryValue.split("=");
                if (keyValue.length == 1 || keyValue.length == 2) {
                    String value;
                    if (keyValue.length == 1) {
                        value = "";
                    }
                    else {
                        value = keyValue[1];
                    }
                    // The first occurrence of a key wins: "x=1&x=2" maps x to 1.
                    if (!params.containsKey(keyValue[0])) {
                        params.put(keyValue[0], value);
                    }
                }
                else {
                    throw new Exception(String.format("Invalid format of connection property '%s' in URL", queryValue));
                }
            }
        }
        return params;
    }

    /**
     * Reads the service discovery mode and ZooKeeper namespace options from the query, and the URI
     * authority only when both are set.
     */
    public static HighAvailabilityConfig parseHighAvailabilityConfig(URI uri)
            throws Exception
    {
        Map<String, String> urlProperties = getParametersFromUriQuery(uri.getQuery());

        String serviceDiscoveryMode = null;
        String zooKeeperNamespace = null;
        if (urlProperties.containsKey(UriOption.SERVICE_DISCOVERY_MODE)) {
            serviceDiscoveryMode = urlProperties.get(UriOption.SERVICE_DISCOVERY_MODE);
        }

        if (urlProperties.containsKey(UriOption.ZOOKEEPER_NAMESPACE)) {
            zooKeeperNamespace = urlProperties.get(UriOption.ZOOKEEPER_NAMESPACE);
        }

        // If either option is missing or empty, the default config at the end is returned, so no
        // high availability is used.
        if (serviceDiscoveryMode != null
                && zooKeeperNamespace != null
                && !serviceDiscoveryMode.isEmpty()
                && !zooKeeperNamespace.isEmpty()) {
            if (serviceDiscoveryMode.equals(UriOption.SERVICE_DISCOVERY_MODE_ZOOKEEPER)) {
                log.info("Getting server instance url from ZooKeeper...");
                // The URI authority becomes the ZooKeeper URI setting and the namespace becomes
                // the environment; the timeout and retry numbers are fixed here, and the zero
                // update interval replaces the five-second default.
                return new HighAvailabilityConfig()
                        .setHighAvailabilityMode(HighAvailabilityMode.ZOOKEEPER_AP)
                        .setEnvironment(zooKeeperNamespace)
                        .setZooKeeperUri(uri.getAuthority())
                        .setZooKeeperConnectionTimeout(30000)
                        .setZooKeeperSessionTimeout(60000)
                        .setZooKeeperRetryWait(5000)
                        .setZooKeeperMaxRetries(3)
                        .setZooKeeperUpdateInterval(new Duration(0.0, TimeUnit.SECONDS));
            }
            else {
                // Any mode value other than the ZooKeeper one is rejected, even though both
                // options are present.
                throw new SQLException("Unsupported service discovery mode: " + serviceDiscoveryMode);
            }
        }
        return new HighAvailabilityConfig();
    }
}
