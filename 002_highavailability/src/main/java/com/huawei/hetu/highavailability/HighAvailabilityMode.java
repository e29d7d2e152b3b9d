/*
 * Lists the supported high-availability modes; each constant keeps its own name as a string.
 */
package com.huawei.hetu.highavailability;

public enum HighAvailabilityMode
{
    NONE("NONE"), ZOOKEEPER_AP("ZOOKEEPER_AP"), ZOOKEEPER_AA("ZOOKEEPER_AA"), ZOOKEEPER_ON_YARN("ZOOKEEPER_ON_YARN");

    private final String name;

    HighAvailabilityMode(String highAvailabilityMode)
    {
        this.name = highAvailabilityMode;
    }
}
