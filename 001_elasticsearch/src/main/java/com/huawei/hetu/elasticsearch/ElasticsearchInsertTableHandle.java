/*
 * Carries the target schema, index and columns of an INSERT from planning to the writers. Jackson
 * serializes it through the annotated constructor and getters, so the property names in both
 * places must stay the same.
 */
package com.huawei.hetu.elasticsearch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.spi.connector.ConnectorInsertTableHandle;

import java.util.List;
import java.util.Objects;

public class ElasticsearchInsertTableHandle
        implements ConnectorInsertTableHandle
{
    private final String schema;
    private final String index;
    private final List<ElasticsearchColumnHandle> columns;

    /**
     * Each argument is required; a null one fails right here with a NullPointerException naming
     * it, including during deserialization.
     */
    @JsonCreator
    public ElasticsearchInsertTableHandle(
            @JsonProperty("schema") String schema,
            @JsonProperty("index") String index,
            @JsonProperty("columns") List<ElasticsearchColumnHandle> columns)
    {
        this.schema = Objects.requireNonNull(schema, "schema is null");
        this.index = Objects.requireNonNull(index, "index is null");
        this.columns = Objects.requireNonNull(columns, "columns are null");
    }

    @JsonProperty
    public String getSchema()
    {
        return schema;
    }

    @JsonProperty
    public String getIndex()
    {
        return index;
    }

    @JsonProperty
    public List<ElasticsearchColumnHandle> getColumns()
    {
        return columns;
    }
}
