/*
 * Describes one column an Elasticsearch scan produces; Jackson serializes it as JSON through the
 * annotated constructor and getters. Plain columns use the three-argument form, which reads the
 * field of the same name. Aggregation pushdown uses the full form to point a column at another
 * field or an aggregate expression, and to mark grouping keys. Equality and hashing look only at
 * name and type.
 */
package io.prestosql.elasticsearch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.type.Type;

import java.util.Objects;
import java.util.Optional;

public final class ElasticsearchColumnHandle
        implements ColumnHandle
{
    private final String name;
    private final Type type;
    private final String columnName;
    private final Optional<String> expression;
    private final Optional<String> multiFieldName;
    private final Optional<Type> multiFieldType;
    private final boolean supportsPredicates;
    private final boolean supportsGroupBy;

    public ElasticsearchColumnHandle(String name, Type type, boolean supportsPredicates)
    {
        // Builds a plain column: it reads the field named by name, has no expression or
        // multi-field data, and is not a grouping key.
        this(name, type, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), supportsPredicates, false);
    }

    /**
     * @param columnName the field that the column reads, when it is not the name
     * @param expression what a pushed-down aggregation computes into the column
     */
    @JsonCreator
    public ElasticsearchColumnHandle(
            @JsonProperty("name") String name,
            @JsonProperty("type") Type type,
            @JsonProperty("columnName") Optional<String> columnName,
            @JsonProperty("expression") Optional<String> expression,
            @JsonProperty("multiFieldName") Optional<String> multiFieldName,
            @JsonProperty("multiFieldType") Optional<Type> multiFieldType,
            @JsonProperty("supportsPredicates") boolean supportsPredicates,
            @JsonProperty("supportsGroupBy") boolean supportsGroupBy)
    {
        this.name = Objects.requireNonNull(name, "name is null");
        this.type = Objects.requireNonNull(type, "type is null");
        // An empty columnName falls back to the name; for example, a column named "price" with no
        // columnName reads the field "price".
        this.columnName = columnName.orElse(name);
        this.expression = Objects.requireNonNull(expression, "expression is null");
        this.multiFieldName = Objects.requireNonNull(multiFieldName, "multiFieldName is null");
        this.multiFieldType = Objects.requireNonNull(multiFieldType, "multiFieldType is null");
        this.supportsPredicates = supportsPredicates;
        this.supportsGroupBy = supportsGroupBy;
    }

    @JsonProperty
    public String getName()
    {
        return name;
    }

    @JsonProperty
    public Type getType()
    {
        return type;
    }

    @JsonProperty
    public String getColumnName()
    {
        return columnName;
    }

    @JsonProperty
    public Optional<String> getExpression()
    {
        return expression;
    }

    @JsonProperty
    public Optional<String> getMultiFieldName()
    {
        return multiFieldName;
    }

    @JsonProperty
    public Optional<Type> getMultiFieldType()
    {
        return multiFieldType;
    }

    @JsonProperty
    public boolean isSupportsPredicates()
    {
        return supportsPredicates;
    }

    @JsonProperty
    public boolean isSupportsGroupBy()
    {
        return supportsGroupBy;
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
        ElasticsearchColumnHandle that = (ElasticsearchColumnHandle) o;
        // Handles that differ only in columnName, expression, multi-field data or flags compare
        // equal and hash alike, so they collide as map keys.
        return name.equals(that.name) && type.equals(that.type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, type);
    }

    @Override
    public String toString()
    {
        // Renders as name::type, using the type's own string form.
        return name + "::" + type;
    }
}
