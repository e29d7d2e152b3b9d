/*
 * Exposes one schema, named by the configuration's default schema, whose tables are looked up in
 * Elasticsearch by name through the client. Table metadata and column handles are both built from
 * the index mapping: getFields fetches it, drops fields whose toPrestoType is null, and hands the
 * rest to the subclass's makeColumnMetadata or makeColumnHandles. Each such call asks the cluster
 * for the mapping again, since nothing is cached here.
 */
package io.prestosql.elasticsearch;

import com.google.common.collect.ImmutableList;

import io.prestosql.elasticsearch.client.ElasticsearchClient;
import io.prestosql.elasticsearch.client.IndexMetadata;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ColumnMetadata;
import io.prestosql.spi.connector.ConnectorMetadata;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTableMetadata;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeManager;
import io.prestosql.spi.type.TypeSignature;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * The tables of the default schema are the indexes and aliases; a subclass maps their fields to columns.
 */
public abstract class ElasticsearchMetadata
        implements ConnectorMetadata
{
    /**
     * Read once from the configuration; it is the only name listSchemaNames returns and the only
     * schema getTableHandle accepts.
     */
    protected final String schemaName;

    private final TypeManager typeManager;
    private final ElasticsearchClient client;

    public ElasticsearchMetadata(TypeManager typeManager, ElasticsearchClient client, ElasticsearchConfig config)
    {
        this.typeManager = Objects.requireNonNull(typeManager, "typeManager is null");
        this.client = Objects.requireNonNull(client, "client is null");
        this.schemaName = config.getDefaultSchema();
    }

    protected abstract List<ColumnMetadata> makeColumnMetadata(List<IndexMetadata.Field> fields);

    protected abstract Map<String, ColumnHandle> makeColumnHandles(List<IndexMetadata.Field> fields);

    /**
     * The column type of a field, or null when the field's type is not supported.
     */
    protected abstract Type toPrestoType(IndexMetadata.Field field);

    /**
     * Subclasses reach the type manager only through this method, because the field is private.
     */
    protected Type getIpAddressType()
    {
        return typeManager.getType(new TypeSignature("ipaddress"));
    }

    @Override
    public List<String> listSchemaNames(ConnectorSession session)
    {
        return ImmutableList.of(schemaName);
    }

    @Override
    public ElasticsearchTableHandle getTableHandle(ConnectorSession session, SchemaTableName tableName)
    {
        // Null tells the engine the table does not exist, both for a different schema and for a
        // missing index; the schema check comes first, so no request is sent for a foreign schema.
        if (!tableName.getSchemaName().equals(schemaName) || !client.indexExists(tableName.getTableName())) {
            return null;
        }
        // A fresh handle carries no pushed-down work: an all-domain constraint, no query, no
        // limit, no grouping and no or-constraint.
        return new ElasticsearchTableHandle(schemaName, tableName.getTableName(), TupleDomain.all(), Optional.empty(), OptionalLong.empty(), Optional.empty(), Optional.empty());
    }

    @Override
    public ConnectorTableMetadata getTableMetadata(ConnectorSession session, ConnectorTableHandle table)
    {
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) table;
        return new ConnectorTableMetadata(new SchemaTableName(handle.getSchema(), handle.getIndex()), makeColumnMetadata(getFields(handle.getIndex())));
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        return makeColumnHandles(getFields(((ElasticsearchTableHandle) tableHandle).getIndex()));
    }

    private List<IndexMetadata.Field> getFields(String index)
    {
        // The filter calls toPrestoType on each top-level field, so a field the subclass cannot
        // type disappears from both the column metadata and the column handles, keeping the two
        // consistent.
        return client.getIndexMetadata(index).getSchema().getFields().stream()
                .filter(field -> toPrestoType(field) != null)
                .collect(ImmutableList.toImmutableList());
    }
}
