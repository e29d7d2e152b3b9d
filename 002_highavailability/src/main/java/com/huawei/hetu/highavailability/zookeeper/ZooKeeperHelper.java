/*
 * Owns one Curator client, which the constructor starts and confirms is connected, and offers thin
 * wrappers over it for checking, creating, deleting, listing and reading znodes. The wrappers take
 * absolute paths; callers build them with getEnvironmentZNodePath so their nodes sit under
 * /<environment>. Node data is written and read as UTF-8 strings, and close ends the client's
 * session.
 */
package com.huawei.hetu.highavailability.zookeeper;

import com.huawei.hetu.highavailability.HighAvailabilityConfig;

import io.airlift.log.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

import static java.util.Objects.requireNonNull;

/**
 * Curator client of one ZooKeeper ensemble, with znode paths kept under the configured environment.
 */
public class ZooKeeperHelper
{
    private final Logger log = Logger.get(ZooKeeperHelper.class);

    private final String environment;

    private final CuratorFramework client;

    public ZooKeeperHelper(HighAvailabilityConfig highAvailabilityConfig)
            throws Exception
    {
        this.environment = requireNonNull(highAvailabilityConfig.getEnvironment(), "environment is null");
        String zooKeeperUri = requireNonNull(highAvailabilityConfig.getZooKeeperUri(), "zooKeeperUri is null");
        // Failed operations are retried up to the configured maximum count, sleeping first for the
        // configured base wait and then for exponentially longer periods between attempts.
        this.client = CuratorFrameworkFactory.builder()
                .connectString(zooKeeperUri)
                .connectionTimeoutMs(highAvailabilityConfig.getZooKeeperConnectionTimeout())
                .sessionTimeoutMs(highAvailabilityConfig.getZooKeeperSessionTimeout())
                .retryPolicy(new ExponentialBackoffRetry(highAvailabilityConfig.getZooKeeperRetryWait(), highAvailabilityConfig.getZooKeeperMaxRetries()))
                .build();
        client.start();
        // Waits at most the connection timeout; on failure the started client is closed before
        // throwing, so the constructor never returns an unconnected helper.
        if (!client.blockUntilConnected(highAvailabilityConfig.getZooKeeperConnectionTimeout(), TimeUnit.MILLISECONDS)) {
            client.close();
            throw new IOException("Cannot connect to zookeeper: " + zooKeeperUri);
        }
        log.info("Connect to zookeeper %s success.", zooKeeperUri);
    }

    public CuratorFramework getClient()
    {
        return client;
    }

    public void checkParentZNodePath(String name)
            throws Exception
    {
        String path = getEnvironmentZNodePath(name);
        if (!exists(path)) {
            // Creates the node and any missing parents with no data, and leaves an existing path
            // untouched.
            client.create().creatingParentsIfNeeded().forPath(path);
        }
    }

    public String getEnvironmentZNodePath(String... names)
    {
        // For environment "example", ("coordinator") gives /example/coordinator and
        // ("coordinator", "coordinator-1") gives /example/coordinator/coordinator-1.
        return "/" + environment + "/" + String.join("/", names);
    }

    public boolean exists(String path)
            throws Exception
    {
        return client.checkExists().forPath(path) != null;
    }

    public void createNode(String path, String data, CreateMode createMode)
            throws Exception
    {
        // Missing parents are created as persistent nodes and only the leaf takes createMode,
        // which lets ephemeral leaves sit under a shared path.
        client.create().creatingParentsIfNeeded().withMode(createMode).forPath(path, data.getBytes(StandardCharsets.UTF_8));
    }

    public void deleteNode(String path, boolean recursive)
            throws Exception
    {
        if (recursive) {
            // Removes the whole subtree first; the plain delete below fails in ZooKeeper if the
            // node has children.
            client.delete().deletingChildrenIfNeeded().forPath(path);
        }
        else {
            client.delete().forPath(path);
        }
    }

    public List<String> listNodes(String path)
            throws Exception
    {
        if (!exists(path)) {
            return List.of();
        }
        return client.getChildren().forPath(path);
    }

    public String getData(String path)
            throws Exception
    {
        return new String(client.getData().forPath(path), StandardCharsets.UTF_8);
    }

    public void close()
    {
        client.close();
    }
}
