/*
 * Contract for storing coordinator descriptors by node identifier, removing and listing them, and
 * choosing a coordinator URI for a given requester.
 */
package com.huawei.hetu.highavailability;

import java.net.URI;
import java.util.List;

public interface CoordinatorRegistry
        extends Registry
{
    void registerCoordinator(String nodeId, CoordinatorDescriptor coordinatorDescriptor)
            throws Exception;

    void unregisterCoordinator(String nodeId)
            throws Exception;

    List<CoordinatorDescriptor> getAllCoordinators()
            throws Exception;

    URI selectCoordinator(URI requester)
            throws Exception;
}
