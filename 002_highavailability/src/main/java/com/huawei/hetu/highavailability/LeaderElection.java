/*
 * Election lifecycle: start it, stop it, and ask whether this node leads.
 */
package com.huawei.hetu.highavailability;

public interface LeaderElection
{
    void start()
            throws Exception;

    void stop()
            throws Exception;

    boolean isLeader();
}
