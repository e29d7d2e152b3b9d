/*
 * Describes one unit of reading work and travels through Jackson via the annotated constructor and
 * getters. Each part is optional but never null itself.
 */
package io.prestosql.elasticsearch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.spi.connector.ConnectorSplit;

import java.util.Objects;
import java.util.Optional;

/**
 * One shard of an index, on the node at the address; all empty for a search over the whole index.
 */
public class ElasticsearchSplit
        implements ConnectorSplit
{
    private final Optional<Integer> shard;
    private final Optional<String> address;
    private final Optional<String> index;

    @JsonCreator
    public ElasticsearchSplit(
            @JsonProperty("shard") Optional<Integer> shard,
            @JsonProperty("address") Optional<String> address,
            @JsonProperty("index") Optional<String> index)
    {
        // Absence is expressed by an empty Optional and never by null, which toString relies on.
        this.shard = Objects.requireNonNull(shard, "shard is null");
        this.address = Objects.requireNonNull(address, "address is null");
        this.index = Objects.requireNonNull(index, "index is null");
    }

    @JsonProperty
    public Optional<Integer> getShard()
    {
        return shard;
    }

    @JsonProperty
    public Optional<String> getAddress()
    {
        return address;
    }

    @JsonProperty
    public Optional<String> getIndex()
    {
        return index;
    }

    @Override
    public String toString()
    {
        // Empty parts print as nothing and an empty shard prints as all. For example, index logs
        // with shard 2 and no address gives logs:2@, and an all-empty split gives :all@.
        return index.orElse("") + ":" + shard.map(String::valueOf).orElse("all") + "@" + address.orElse("");
    }
}
