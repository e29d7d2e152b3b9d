/*
 * Describes one coordinator node as a Jackson-serializable value: its node identifier, URI and
 * leader flag. Identity rests on the node identifier alone.
 */
package com.huawei.hetu.highavailability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

public class CoordinatorDescriptor
{
    @JsonProperty
    private String nodeId;

    @JsonProperty
    private boolean isLeader;

    @JsonProperty
    private URI uri;

    @JsonCreator
    public CoordinatorDescriptor(@JsonProperty("nodeId") String nodeId, @JsonProperty("uri") URI uri,
            @JsonProperty("isLeader") boolean isLeader)
    {
        this.nodeId = nodeId;
        this.uri = uri;
        this.isLeader = isLeader;
    }

    /**
     * Getters are left out of JSON so only the annotated fields form the properties. Otherwise
     * isLeader() would add a second property named leader next to isLeader.
     */
    @JsonIgnore
    public String getNodeId()
    {
        return nodeId;
    }

    @JsonIgnore
    public URI getUri()
    {
        return uri;
    }

    @JsonIgnore
    public boolean isLeader()
    {
        return isLeader;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CoordinatorDescriptor that = (CoordinatorDescriptor) o;
        // Only nodeId is compared, so descriptors that differ in uri or leader flag are equal.
        // nodeId must be non-null, since equals and hashCode dereference it.
        return nodeId.equals(that.nodeId);
    }

    @Override
    public int hashCode()
    {
        return nodeId.hashCode();
    }
}
