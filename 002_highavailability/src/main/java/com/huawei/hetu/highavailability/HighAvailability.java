/*
 * Groups the coordinator registry, service registry and leader election behind one closeable
 * handle.
 */
package com.huawei.hetu.highavailability;

public interface HighAvailability
        extends AutoCloseable
{
    CoordinatorRegistry getCoordinatorRegistry();

    ServiceRegistry getServiceRegistry();

    LeaderElection getLeaderElection();

    void close()
            throws Exception;
}
