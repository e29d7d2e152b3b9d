// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.type.Type;

import java.util.Map;

public class ColumnMetadata
{
    private final String name;
    private final Type type;
    private final boolean hidden;
    private final Map<String, Object> properties;

    /**
     * Stores name, type and properties as given; the SPI's ColumnMetadata rejects a null or empty
     * name or a null type and lower-cases the name.
     */
    private ColumnMetadata(String name, Type type, boolean hidden, Map<String, Object> properties)
    {
        this.name = name;
        this.type = type;
        this.hidden = hidden;
        this.properties = properties;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return name + " " + type + (hidden ? " hidden " : " ") + properties;
    }

    public static class Builder
    {
        private String name;
        private Type type;
        private boolean hidden;
        private Map<String, Object> properties = Map.of();

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder setType(Type type)
        {
            this.type = type;
            return this;
        }

        public Builder setHidden(boolean hidden)
        {
            this.hidden = hidden;
            return this;
        }

        public Builder setProperties(Map<String, Object> properties)
        {
            this.properties = properties;
            return this;
        }

        public ColumnMetadata build()
        {
            return new ColumnMetadata(name, type, hidden, properties);
        }
    }
}
