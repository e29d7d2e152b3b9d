/*
 * Contract for registering airlift discovery service descriptors by node identifier, removing and
 * listing them, and choosing one; unlike coordinator selection, it takes no requester.
 */
package com.huawei.hetu.highavailability;

import io.airlift.discovery.client.ServiceDescriptor;

import java.util.List;

public interface ServiceRegistry
        extends Registry
{
    void registerService(String nodeId, ServiceDescriptor serviceDescriptor)
            throws Exception;

    void unregisterService(String nodeId)
            throws Exception;

    List<ServiceDescriptor> getAllServices()
            throws Exception;

    ServiceDescriptor selectService()
            throws Exception;
}
