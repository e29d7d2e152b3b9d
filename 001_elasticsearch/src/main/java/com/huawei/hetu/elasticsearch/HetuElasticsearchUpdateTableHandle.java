/*
 * Carries the target of an Elasticsearch update as an immutable handle that Jackson serializes:
 * schema, index name, column handles and assignment strings. Jackson rebuilds it through the
 * annotated constructor, matching its property names to the getters' names, so renaming one side
 * breaks the round trip.
 */
package com.huawei.hetu.elasticsearch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.spi.connector.ConnectorUpdateTableHandle;

import java.util.List;
import java.util.Objects;

public class HetuElasticsearchUpdateTableHandle implements ConnectorUpdateTableHandle {
    private final String schema;
    private final String index;
    private final List<ElasticsearchColumnHandle> columns;
    private final List<String> assignmentItems;

    @JsonCreator
    public HetuElasticsearchUpdateTableHandle(
            @JsonProperty("schema") String schema,
            @JsonProperty("index") String index,
            @JsonProperty("columns") List<ElasticsearchColumnHandle> columns,
            @JsonProperty("assignmentItems") List<String> assignmentItems) {
        this.schema = Objects.requireNonNull(schema, "schema is null");
        this.index = Objects.requireNonNull(index, "index is null");
        // The list is kept as passed in, so later changes the caller makes to it show through
        // getColumns.
        this.columns = Objects.requireNonNull(columns, "columns are null");
        // Unlike the other three arguments, assignmentItems is not null-checked, so
        // getAssignmentItems can return null.
        this.assignmentItems = assignmentItems;
    }

    @JsonProperty
    public String getSchema() {
        return schema;
    }

    @JsonProperty
    public String getIndex() {
        return index;
    }

    @JsonProperty
    public List<ElasticsearchColumnHandle> getColumns() {
        return columns;
    }
    @JsonProperty
    public List<String> getAssignmentItems() {
        return assignmentItems;
    }
}
