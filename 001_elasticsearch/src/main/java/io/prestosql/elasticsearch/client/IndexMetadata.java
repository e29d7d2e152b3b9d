/*
 * Models an index mapping as a tree: an ObjectType holds an ordered list of Fields, and each Field
 * names a Type. That Type is a PrimitiveType holding the mapping's type name, a DateTimeType
 * holding its date formats, or another ObjectType for nested objects. A Field also records whether
 * the mapping meta marks it as an array, and it may carry a second type for multi-field
 * sub-fields. Readers tell the type kinds apart with instanceof.
 */
package io.prestosql.elasticsearch.client;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * The fields of an index, as its mapping declares them.
 */
public class IndexMetadata
{
    private final ObjectType schema;

    public IndexMetadata(ObjectType schema)
    {
        this.schema = Objects.requireNonNull(schema, "schema is null");
    }

    public ObjectType getSchema()
    {
        return schema;
    }

    public static class Field
    {
        private final boolean isArray;
        private final String name;
        private final Type type;
        /**
         * Null when the field has no sub-fields; isMultiField tests exactly this.
         */
        private final Type multiField;

        /**
         * @param multiField the sub-fields of a multi-field (an ObjectType), or null
         */
        public Field(boolean isArray, String name, Type type, Type multiField)
        {
            this.isArray = isArray;
            this.name = Objects.requireNonNull(name, "name is null");
            this.type = Objects.requireNonNull(type, "type is null");
            this.multiField = multiField;
        }

        public boolean isArray()
        {
            return isArray;
        }

        public String getName()
        {
            return name;
        }

        public Type getType()
        {
            return type;
        }

        public boolean isMultiField()
        {
            return multiField != null;
        }

        public Type getMultiField()
        {
            return multiField;
        }
    }

    public interface Type
    {
    }

    public static class PrimitiveType
            implements Type
    {
        private final String name;

        public PrimitiveType(String name)
        {
            this.name = Objects.requireNonNull(name, "name is null");
        }

        public String getName()
        {
            return name;
        }
    }

    public static class DateTimeType
            implements Type
    {
        private final List<String> formats;

        public DateTimeType(List<String> formats)
        {
            // Copied into an immutable list, so later changes to the caller's list do not reach
            // this type; a null element is rejected by the copy.
            this.formats = ImmutableList.copyOf(formats);
        }

        public List<String> getFormats()
        {
            return formats;
        }
    }

    public static class ObjectType
            implements Type
    {
        private final List<Field> fields;

        public ObjectType(List<Field> fields)
        {
            // Same immutable copy as the date formats; field order is kept as given.
            this.fields = ImmutableList.copyOf(fields);
        }

        public List<Field> getFields()
        {
            return fields;
        }
    }
}
