// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import java.util.Objects;

public class SchemaTableName
{
    private final String schemaName;
    private final String tableName;
    private final Type type;

    public SchemaTableName(String schemaName, String tableName)
    {
        this(schemaName, tableName, Type.DEFAULT);
    }

    public SchemaTableName(String schemaName, String tableName, Type type)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.type = type;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof SchemaTableName && schemaName.equals(((SchemaTableName) o).schemaName) && tableName.equals(((SchemaTableName) o).tableName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(schemaName, tableName);
    }

    @Override
    public String toString()
    {
        return schemaName + "." + tableName;
    }

    /**
     * What the name is looked up as: a table (DEFAULT) or a view.
     */
    public enum Type
    {
        DEFAULT,
        VIEW
    }
}
