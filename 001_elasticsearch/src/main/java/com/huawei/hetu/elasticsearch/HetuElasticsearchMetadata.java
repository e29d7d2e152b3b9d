/*
 * Supplies the query engine's metadata for an Elasticsearch connector on top of
 * ElasticsearchMetadata. Index fields become columns, placed after a fixed set of built-in
 * columns, and indexes and aliases are both listed as tables of one schema, with aliases also
 * answered as views. Table-handle and column-handle lookups can go through two time-limited
 * caches, which dropTable clears for the dropped index. applyFilter and applyLimit push work into
 * new table handles; once initializeDeleteIntoConnector has set the delete flag on this instance,
 * applyFilter stops pushing predicates.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.ElasticsearchMetadata;
import io.prestosql.elasticsearch.ElasticsearchTableHandle;
import io.prestosql.elasticsearch.client.IndexMetadata;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ColumnMetadata;
import io.prestosql.spi.connector.ConnectorInsertTableHandle;
import io.prestosql.spi.connector.ConnectorOutputMetadata;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTableLayoutHandle;
import io.prestosql.spi.connector.ConnectorTableMetadata;
import io.prestosql.spi.connector.ConnectorTableProperties;
import io.prestosql.spi.connector.ConnectorUpdateTableHandle;
import io.prestosql.spi.connector.ConnectorViewDefinition;
import io.prestosql.spi.connector.Constraint;
import io.prestosql.spi.connector.ConstraintApplicationResult;
import io.prestosql.spi.connector.LimitApplicationResult;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.predicate.Domain;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.statistics.ComputedStatistics;
import io.prestosql.spi.statistics.TableStatisticType;
import io.prestosql.spi.statistics.TableStatisticsMetadata;
import io.prestosql.spi.type.ArrayType;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.BooleanType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.IntegerType;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.RowType;
import io.prestosql.spi.type.SmallintType;
import io.prestosql.spi.type.TimestampType;
import io.prestosql.spi.type.TinyintType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeManager;
import io.prestosql.spi.type.TypeSignature;
import io.prestosql.spi.type.VarbinaryType;
import io.prestosql.spi.type.VarcharType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.cluster.metadata.AliasMetadata;

/**
 * HetuElasticsearchMetadata for elasticsearch
 */

public class HetuElasticsearchMetadata
        extends ElasticsearchMetadata
{
    private static final Logger LOG = Logger.get(HetuElasticsearchMetadata.class);

    /**
     * Keys of the per-column property map built by the static makeColumnMetadata; beginUpdate and
     * beginInsert read ORIGINAL_NAME and SUPPORTS_PREDICATES back from it to rebuild column
     * handles.
     */
    public static final String ORIGINAL_NAME = "original-name";
    public static final String SUPPORTS_PREDICATES = "supports-predicates";
    public static final String MULTIFIELD_NAME = "multifield-name";
    public static final String MULTIFIELD_TYPE = "multifield-type";
    public static final String SUPPORTS_GROUPBY = "supports-groupby";
    private static final String SYNTHETIC_COLUMN_NAME_PREFIX = "_hetu_generated_";

    private final boolean allowAggregationPushdown;
    private HetuElasticsearchClient client;
    /**
     * Read once from config in the constructor. allowCacheMetadata gates every cache read, write
     * and invalidation in this class, and maxCacheSize is the entry count at which a cache is
     * cleared wholesale, not a limit on the builder.
     */
    private boolean allowCacheMetadata;
    private boolean cacheMissing;
    private long maxCacheSize;
    /**
     * tablesCache is filled under the requested table name, columnsCache under the handle's index
     * name.
     */
    private Cache<String, ElasticsearchTableHandle> tablesCache;
    private Cache<String, Map<String, ColumnHandle>> columnsCache;
    /**
     * Set only by initializeDeleteIntoConnector; while true, applyFilter keeps every domain out of
     * the table handle.
     */
    private boolean isDeleteQuery;

    @Inject
    public HetuElasticsearchMetadata(TypeManager typeManager, HetuElasticsearchClient client, ElasticsearchConfig config)
    {
        super(typeManager, client, config);
        this.client = client;
        allowCacheMetadata = config.isAllowCacheMetadata();
        cacheMissing = config.isCacheMissing();
        maxCacheSize = config.getMaxCacheSize();
        // One builder with the metadata TTL builds both caches, so each entry expires that long
        // after it was written, whatever its reads. No maximum size is set here; getTableHandle
        // and getColumnHandles enforce the size themselves.
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder().expireAfterWrite(config.getMetadataCacheTtl().toMillis(), TimeUnit.MILLISECONDS);
        tablesCache = cacheBuilder.build();
        columnsCache = cacheBuilder.build();
        allowAggregationPushdown = config.isAllowAggregationPushdown();
    }

    /**
     * Date types and the listed primitive names qualify for predicate pushdown; object types and
     * primitives such as scaled_float, half_float, ip or binary return false.
     */
    private static boolean supportsPredicates(IndexMetadata.Type type)
    {
        if (type instanceof IndexMetadata.DateTimeType) {
            return true;
        }

        if (type instanceof IndexMetadata.PrimitiveType) {
            // Lower-cased first, so the match ignores case, unlike the exact-name switch in
            // toPrestoType.
            switch (((IndexMetadata.PrimitiveType) type).getName().toLowerCase(Locale.ENGLISH)) {
                case "boolean":
                case "byte":
                case "short":
                case "integer":
                case "long":
                case "double":
                case "float":
                case "keyword":
                case "text":
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    @Override
    protected List<ColumnMetadata> makeColumnMetadata(List<IndexMetadata.Field> fields)
    {
        // Built-in columns come first, then one column per index field in the given order;
        // makeColumnHandles uses the same built-in set so metadata and handles line up.
        ImmutableList.Builder<ColumnMetadata> result = ImmutableList.builder();
        for (HetuBuiltinColumns builtinColumn : HetuBuiltinColumns.values()) {
            result.add(builtinColumn.getMetadata());
        }

        for (IndexMetadata.Field field : fields) {
            Optional<Type> multiFieldType = Optional.empty();
            Optional<String> multiFieldName = Optional.empty();
            if (field.isMultiField()) {
                // For a multi-field, only the first sub-field of the multi-field object is used;
                // its type is converted with the parent's array flag, so a sub-field of an array
                // field is itself an array type.
                IndexMetadata.Field multiField = ((IndexMetadata.ObjectType) field.getMultiField()).getFields().get(0);
                multiFieldType = Optional.of(toPrestoType(multiField, field.isArray(), true));
                multiFieldName = Optional.of(multiField.getName());
            }

            result.add(makeColumnMetadata(
                    field.getName(),
                    toPrestoType(field),
                    multiFieldName,
                    multiFieldType,
                    supportsPredicates(field.getType()),
                    supportsGroupBy(field)));
        }
        return result.build();
    }

    @Override
    protected Map<String, ColumnHandle> makeColumnHandles(List<IndexMetadata.Field> fields)
    {
        // ImmutableMap.Builder rejects duplicate keys at build time, so an index field whose name
        // equals a built-in column name makes this method throw.
        ImmutableMap.Builder<String, ColumnHandle> result = ImmutableMap.builder();

        for (HetuBuiltinColumns builtinColumn : HetuBuiltinColumns.values()) {
            result.put(builtinColumn.getName(), builtinColumn.getColumnHandle());
        }

        for (IndexMetadata.Field field : fields) {
            Optional<Type> multiFieldType = Optional.empty();
            Optional<String> multiFieldName = Optional.empty();
            if (field.isMultiField()) {
                IndexMetadata.Field multiField = ((IndexMetadata.ObjectType) field.getMultiField()).getFields().get(0);
                multiFieldType = Optional.of(toPrestoType(multiField, field.isArray(), true));
                multiFieldName = Optional.of(multiField.getName());
            }

            // Each handle carries the same name, type, multi-field data and pushdown flags that
            // makeColumnMetadata puts into the column properties for that field.
            result.put(field.getName(), new ElasticsearchColumnHandle(
                    field.getName(),
                    toPrestoType(field),
                    Optional.of(field.getName()),
                    Optional.empty(),
                    multiFieldName,
                    multiFieldType,
                    supportsPredicates(field.getType()),
                    supportsGroupBy(field)));
        }
        return result.build();
    }

    private static ColumnMetadata makeColumnMetadata(String name, Type type, Optional<String> multiFieldName, Optional<Type> multiFieldType, boolean supportsPredicates, boolean supportsGroupBy)
    {
        // The properties keep the Optional values themselves, not their contents, so readers of
        // MULTIFIELD_NAME or MULTIFIELD_TYPE get an Optional back.
        return ColumnMetadata.builder()
                .setName(name)
                .setType(type)
                .setProperties(ImmutableMap.of(
                        ORIGINAL_NAME, name,
                        SUPPORTS_PREDICATES, supportsPredicates,
                        MULTIFIELD_NAME, multiFieldName,
                        MULTIFIELD_TYPE, multiFieldType,
                        SUPPORTS_GROUPBY, supportsGroupBy))
                .build();
    }

    @Override
    public List<SchemaTableName> listTables(ConnectorSession session, Optional<String> schemaName)
    {
        // Any schema other than the connector's single schema has no tables; an absent schema name
        // means all tables.
        if (schemaName.isPresent() && !schemaName.get().equals(this.schemaName)) {
            return ImmutableList.of();
        }

        ImmutableList.Builder<SchemaTableName> result = ImmutableList.builder();

        // Indexes are listed first and aliases after them, each mapped into the connector's
        // schema.
        client.getIndexes().stream()
                .map(index -> new SchemaTableName(this.schemaName, index))
                .forEach(result::add);

        client.getAliases().stream()
                .map(index -> new SchemaTableName(this.schemaName, index))
                .forEach(result::add);

        return result.build();
    }

    @Override
    public ColumnMetadata getColumnMetadata(ConnectorSession session, ConnectorTableHandle tableHandle, ColumnHandle columnHandle)
    {
        // Metadata is rebuilt from the handle's own fields, so it matches what makeColumnMetadata
        // produced for the same column without another cluster call.
        ElasticsearchColumnHandle handle = (ElasticsearchColumnHandle) columnHandle;

        return makeColumnMetadata(
                handle.getName(),
                handle.getType(),
                handle.getMultiFieldName(),
                handle.getMultiFieldType(),
                handle.isSupportsPredicates(),
                handle.isSupportsGroupBy());
    }

    @Override
    public ConnectorTableProperties getTableProperties(ConnectorSession session, ConnectorTableHandle table)
    {
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) table;
        // Only the pushed-down constraint is reported; no partitioning, streaming or local
        // properties are declared.
        return new ConnectorTableProperties(
                handle.getConstraint(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                ImmutableList.of());
    }

    // * DELETE Statement handlers
    public ColumnHandle getUpdateRowIdColumnHandle(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // Rows are identified for update and delete through the built-in ID column; the third
        // argument sits where beginUpdate passes the SUPPORTS_PREDICATES value.
        return new ElasticsearchColumnHandle(HetuBuiltinColumns.ID.getName(),
                HetuBuiltinColumns.ID.getType(),
                true);
    }

    public ConnectorUpdateTableHandle beginUpdate(ConnectorSession session, ConnectorTableHandle tableHandle, List<String> updateColumns)
    {
        // Builds the update handle from the visible columns of the table metadata, using each
        // column's original Elasticsearch name where the property is present, and then appends the
        // ID column so written rows can be matched to documents.
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) tableHandle;
        ConnectorTableMetadata tableMetadata = getTableMetadata(session, tableHandle);
        List<ElasticsearchColumnHandle> columns = tableMetadata.getColumns()
                .stream()
                .filter(c -> !c.isHidden())
                .map(column -> new ElasticsearchColumnHandle(
                        (String) column.getProperties().getOrDefault(ORIGINAL_NAME, column.getName()),
                        column.getType(),
                        (boolean) column.getProperties().get(SUPPORTS_PREDICATES)))
                .collect(Collectors.toList());
        // Appended after the visible columns, so the ID column is always last in the handle's
        // list.
        columns.add(new ElasticsearchColumnHandle(HetuBuiltinColumns.ID.getName(), HetuBuiltinColumns.ID.getType(),
                true));
        return new HetuElasticsearchUpdateTableHandle(handle.getSchema(), handle.getIndex(), columns, updateColumns);
    }

    public Optional<ConnectorOutputMetadata> finishUpdate(ConnectorSession session,
                                                          ConnectorUpdateTableHandle updateHandle,
                                                          Collection<Slice> fragments,
                                                          Collection<ComputedStatistics> computedStatistics)
    {
        // No commit step follows an update, so no output metadata is produced.
        return Optional.empty();
    }

    public ConnectorInsertTableHandle beginInsert(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // Same column conversion as beginUpdate but without the ID column, since inserted rows
        // carry no existing document id.
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) tableHandle;
        ConnectorTableMetadata tableMetadata = getTableMetadata(session, tableHandle);
        List<ElasticsearchColumnHandle> columns = tableMetadata.getColumns()
                .stream()
                .filter(c -> !c.isHidden())
                .map(column -> new ElasticsearchColumnHandle(
                        (String) column.getProperties().getOrDefault(ORIGINAL_NAME, column.getName()),
                        column.getType(),
                        (boolean) column.getProperties().get(SUPPORTS_PREDICATES)))
                .collect(Collectors.toList());

        return new ElasticsearchInsertTableHandle(handle.getSchema(), handle.getIndex(), columns);
    }

    public Optional<ConnectorOutputMetadata> finishInsert(ConnectorSession session,
                                                          ConnectorInsertTableHandle insertHandle,
                                                          Collection<Slice> fragments,
                                                          Collection<ComputedStatistics> computedStatistics)
    {
        // No commit step follows an insert, so no output metadata is produced.
        return Optional.empty();
    }

    public ConnectorTableHandle beginDelete(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // The handle passes through unchanged and finishDelete does nothing, so no delete state is
        // kept between these calls.
        return tableHandle;
    }

    public void finishDelete(ConnectorSession session, ConnectorTableHandle tableHandle, Collection<Slice> fragments)
    {
        // NOOP
    }

    public boolean supportsMetadataDelete(ConnectorSession session, ConnectorTableHandle tableHandle, ConnectorTableLayoutHandle tableLayoutHandle)
    {
        // Returning false tells the engine that deletes cannot be answered from metadata alone.
        return false;
    }

    public OptionalLong metadataDelete(ConnectorSession session, ConnectorTableHandle tableHandle, ConnectorTableLayoutHandle tableLayoutHandle)
    {
        // The row count comes from executeDelete, which runs before the index is dropped;
        // dropTable then removes the whole index and clears its cache entries.
        OptionalLong rows = executeDelete(session, tableHandle);
        dropTable(session, tableHandle);
        return rows;
    }

    public void dropTable(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) tableHandle;
        String index = handle.getIndex();
        // The index is dropped on the cluster first and the caches cleared only afterwards, so a
        // failing drop leaves the cached handles in place.
        client.dropIndex(index);
        invalidateTableCache(tableHandle);
    }

    public ConnectorTableHandle getTableHandleForStatisticsCollection(ConnectorSession session, SchemaTableName tableName, Map<String, Object> analyzeProperties)
    {
        // Statistics collection uses the same possibly cached handle as a normal query, and
        // beginStatisticsCollection returns it unchanged.
        return getTableHandle(session, tableName);
    }

    public ConnectorTableHandle beginStatisticsCollection(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        return tableHandle;
    }

    public void finishStatisticsCollection(ConnectorSession session, ConnectorTableHandle tableHandle, Collection<ComputedStatistics> computedStatistics)
    {
        // NOOP
    }

    public TableStatisticsMetadata getStatisticsCollectionMetadata(ConnectorSession session, ConnectorTableMetadata tableMetadata)
    {
        // Only the table row count is requested; no column statistics and no grouping columns.
        Set<TableStatisticType> tableStatisticTypes = ImmutableSet.of(TableStatisticType.ROW_COUNT);
        return new TableStatisticsMetadata(
                ImmutableSet.of(),
                tableStatisticTypes,
                ImmutableList.of());
    }

    // * DROP VIEW Statement handlers
    public void dropView(ConnectorSession session, SchemaTableName viewName)
    {
        // Finds the indexes that carry the alias and removes the alias from the first of them
        // only. Example: if indexes a and b both carry alias v, only one of the two loses it in
        // this call.
        String alias = viewName.getTableName();
        IndicesClient indicesClient = client.getIndicesClient();
        List<String> indices = new LinkedList<>();
        Map<String, Set<AliasMetadata>> map = null;
        // The Elasticsearch client call runs with this class's class loader as the thread context
        // loader; the finally block puts the caller's loader back even when the request fails.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(HetuElasticsearchMetadata.class.getClassLoader());
            map = indicesClient.getAlias(new GetAliasesRequest(alias), RequestOptions.DEFAULT).getAliases();
        }
        catch (IOException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_INDEX_CANT_BE_DROPPED, "Alias " + alias + "can not be dropped.");
        }
        finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
        Set<String> set = map.keySet();
        // An index is kept only when one of its alias entries has exactly this alias name; indexes
        // with null or empty alias sets are skipped.
        for (String index : set) {
            Set<AliasMetadata> aliasMetaDataSet = map.get(index);
            if (aliasMetaDataSet != null && !aliasMetaDataSet.isEmpty()) {
                for (AliasMetadata aliasMetaData : aliasMetaDataSet) {
                    if (aliasMetaData.getAlias().equals(alias)) {
                        indices.add(index);
                    }
                }
            }
        }
        // No index carrying the alias is reported with the same error code and message as a failed
        // request.
        if (indices.isEmpty()) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_INDEX_CANT_BE_DROPPED, "Alias " + alias + "can not be dropped.");
        }
        client.dropAlias(indices.get(0), alias);
    }

    // To check whether elasticsearch contains the alias
    public Optional<ConnectorViewDefinition> getView(ConnectorSession session, SchemaTableName viewName)
    {
        // Names of the DEFAULT type are never looked up as views; any other type is checked
        // against the cluster's aliases.
        if (viewName.getType().equals(SchemaTableName.Type.DEFAULT)) {
            return Optional.empty();
        }

        IndicesClient indicesClient = client.getIndicesClient();
        boolean aliasExist = false;
        try {
            // A missing indices client is reported as a connection error; this PrestoException is
            // not an IOException, so the catch below leaves it untouched.
            if (indicesClient == null) {
                throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_CONNECTION_ERROR, "Internal Error");
            }
            aliasExist = indicesClient.existsAlias(new GetAliasesRequest(viewName.getTableName()), RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_INDEX_CANT_BE_DROPPED, "Alias " + viewName.getTableName() + " does not exist.");
        }

        if (!aliasExist) {
            return Optional.empty();
        }
        // The same fixed definition is returned for every alias, so the result tells only whether
        // the alias exists.
        return Optional.of(getConnectorViewDefinition());
    }

    private ConnectorViewDefinition getConnectorViewDefinition()
    {
        // A fixed single-column definition built without reading the alias or its indexes.
        ArrayList<ConnectorViewDefinition.ViewColumn> viewColumnArrayList = new ArrayList<>();
        viewColumnArrayList.add(new ConnectorViewDefinition.ViewColumn(
                "abc",
                new TypeSignature("xyz", new ArrayList<>()),
                null));
        return new ConnectorViewDefinition(
                "xyz",
                Optional.of(""),
                Optional.of(""),
                viewColumnArrayList,
                Optional.empty(),
                Optional.empty(),
                false);
    }

    // region Cache method
    private static void warning(String format, Object... args)
    {
        // Every message gets a "WARNING: " prefix and is formatted with String.format, so the
        // arguments must match the format.
        LOG.warn("WARNING: " + String.format(format, args));
    }

    @Override
    public ElasticsearchTableHandle getTableHandle(ConnectorSession session, SchemaTableName schemaTableName)
    {
        // With caching off, or after any failure in the cached path, the method falls through to
        // the uncached parent lookup at the end.
        Objects.requireNonNull(schemaTableName, "tableName is null");

        if (allowCacheMetadata) {
            warning("Calling cached getTableHandle");
            try {
                // The cache key is the table name alone; the schema part of schemaTableName is not
                // part of the key.
                String key = schemaTableName.getTableName();
                ElasticsearchTableHandle cachedTableHandle = tablesCache.getIfPresent(key);
                if (cachedTableHandle != null) {
                    return cachedTableHandle;
                }

                cachedTableHandle = super.getTableHandle(session, schemaTableName);
                if (cachedTableHandle != null || cacheMissing) {
                    // The whole cache is cleared once it holds maxCacheSize entries. Example: with
                    // maxCacheSize 2 and two names cached, a lookup for a third name empties the
                    // cache and then holds only the new one.
                    if (tablesCache.size() >= maxCacheSize) {
                        tablesCache.invalidateAll();
                    }
                    tablesCache.put(key, cachedTableHandle);
                    return cachedTableHandle;
                }
            }
            catch (Exception e) {
                // Any exception in the cached path, including one from the parent lookup, is only
                // logged; the parent lookup below then runs again without the cache.
                warning("Unable to fetch tableHandle from cache");
            }
        }

        return super.getTableHandle(session, schemaTableName);
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // Same flow as getTableHandle, keyed by the handle's index and cleared in the same
        // all-or-nothing way.
        Objects.requireNonNull(tableHandle, "tableName is null");
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) tableHandle;

        if (allowCacheMetadata) {
            warning("Calling cached getColumnHandles");
            try {
                String key = handle.getIndex();
                Map<String, ColumnHandle> results = columnsCache.getIfPresent(key);
                if (results != null) {
                    return results;
                }

                results = super.getColumnHandles(session, tableHandle);
                if (results != null || cacheMissing) {
                    // Same size rule as tablesCache: reaching maxCacheSize entries clears the
                    // whole cache before the new entry is stored.
                    if (columnsCache.size() >= maxCacheSize) {
                        columnsCache.invalidateAll();
                    }
                    columnsCache.put(key, results);
                    return results;
                }
            }
            catch (Exception e) {
                // Failures are logged and the uncached parent lookup below is tried again.
                warning("Unable to fetch tableHandle from cache");
            }
        }

        return super.getColumnHandles(session, tableHandle);
    }

    @Override
    public Optional<ConstraintApplicationResult<ConnectorTableHandle>> applyFilter(ConnectorSession session, ConnectorTableHandle table, Constraint constraint)
    {
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) table;

        // A handle that already has grouping sets takes no further filters.
        if (handle.getGroupingSets().isPresent()) {
            return Optional.empty();
        }

        Map<ColumnHandle, Domain> supported = new HashMap<>();
        Map<ColumnHandle, Domain> unsupported = new HashMap<>();

        if (constraint.getSummary().getDomains().isPresent()) {
            for (Map.Entry<ColumnHandle, Domain> entry : constraint.getSummary().getDomains().get().entrySet()) {
                ElasticsearchColumnHandle column = (ElasticsearchColumnHandle) entry.getKey();
                // Domains on columns that support predicates are pushed into the handle unless the
                // delete flag is set, in which case every domain is left for the engine.
                if (isDeleteQuery || !column.isSupportsPredicates()) {
                    unsupported.put(column, entry.getValue());
                }
                else {
                    supported.put(column, entry.getValue());
                }
            }
        }

        TupleDomain<ColumnHandle> oldDomain = handle.getConstraint();
        // The new constraint is the old one intersected with the supported domains. Example: an
        // old constraint of all and a domain on a keyword column give a narrower constraint, so a
        // new handle is returned; repeating the same call gives an equal intersection and returns
        // empty, which ends repeated pushdown.
        TupleDomain<ColumnHandle> newDomain = oldDomain.intersect(TupleDomain.withColumnDomains(supported));
        if (oldDomain.equals(newDomain)) {
            return Optional.empty();
        }

        handle = new ElasticsearchTableHandle(
                handle.getSchema(),
                handle.getIndex(),
                newDomain,
                handle.getQuery(),
                handle.getLimit(),
                handle.getGroupingSets(), handle.getOrConstraint());

        // The whole original summary is returned as the remaining filter, so the engine still
        // evaluates every domain, pushed or not.
        return Optional.of(new ConstraintApplicationResult<>(handle, constraint.getSummary()));
    }

    public Optional<LimitApplicationResult<ConnectorTableHandle>> applyLimit(ConnectorSession session, ConnectorTableHandle table, long limit)
    {
        ElasticsearchTableHandle handle = (ElasticsearchTableHandle) table;

        // A limit is applied only when it is tighter than the existing one. Example: an existing
        // limit of 10 with a new limit of 20 returns empty; an existing limit of 20 with a new
        // limit of 10 gives a new handle with limit 10.
        if (handle.getLimit().isPresent() && handle.getLimit().getAsLong() <= limit) {
            return Optional.empty();
        }

        handle = new ElasticsearchTableHandle(
                handle.getSchema(),
                handle.getIndex(),
                handle.getConstraint(),
                handle.getQuery(),
                OptionalLong.of(limit),
                handle.getGroupingSets(), handle.getOrConstraint());

        // false marks the limit as not guaranteed, so the engine keeps its own limit on top of the
        // pushed one.
        return Optional.of(new LimitApplicationResult<>(handle, false));
    }

    public void invalidateTableCache(ConnectorTableHandle tableHandle)
    {
        // Both invalidation methods do nothing while caching is off; table invalidation also
        // clears the column entry for the same index.
        if (allowCacheMetadata) {
            ElasticsearchTableHandle handle = (ElasticsearchTableHandle) tableHandle;
            tablesCache.invalidate(handle.getIndex());

            invalidateColumnsCache(handle);
        }
    }

    public void invalidateColumnsCache(ConnectorTableHandle tableHandle)
    {
        if (allowCacheMetadata) {
            ElasticsearchTableHandle handle = (ElasticsearchTableHandle) tableHandle;
            columnsCache.invalidate(handle.getIndex());
        }
    }

    /**
     * The live caches are returned themselves, so callers can read or clear the entries this class
     * uses.
     */
    public Cache<String, ElasticsearchTableHandle> getTablesCache()
    {
        return tablesCache;
    }

    public Cache<String, Map<String, ColumnHandle>> getColumnsCache()
    {
        return columnsCache;
    }

    // endregion

    @Override
    protected Type toPrestoType(IndexMetadata.Field metaDataField)
    {
        // Converts using the field's own array flag; multi-fields go through the private overload
        // with the multi-field flag set.
        return toPrestoType(metaDataField, metaDataField.isArray(), false);
    }

    private Type toPrestoType(IndexMetadata.Field metaDataField, boolean isArray, boolean isMultiField)
    {
        IndexMetadata.Type type = metaDataField.getType();
        if (isMultiField) {
            type = metaDataField.getType();
        }

        // Arrays are handled by converting the same field with the array flag cleared and wrapping
        // the element type. Example: an array of long fields becomes array(bigint).
        if (isArray) {
            Type elementType = toPrestoType(metaDataField, false, false);
            return new ArrayType(elementType);
        }

        if (type instanceof IndexMetadata.PrimitiveType) {
            // Names are matched exactly, without lower-casing, so primitive type names with other
            // casing are treated as unsupported.
            switch (((IndexMetadata.PrimitiveType) type).getName()) {
                case "float":
                case "scaled_float":
                case "half_float":
                    return RealType.REAL;
                case "double":
                    return DoubleType.DOUBLE;
                case "byte":
                    return TinyintType.TINYINT;
                case "short":
                    return SmallintType.SMALLINT;
                case "integer":
                    return IntegerType.INTEGER;
                case "long":
                    return BigintType.BIGINT;
                case "string":
                case "text":
                case "keyword":
                case "geo_point":
                    return VarcharType.VARCHAR;
                case "ip":
                    return getIpAddressType();
                case "boolean":
                    return BooleanType.BOOLEAN;
                case "binary":
                    return VarbinaryType.VARBINARY;
                // Unsupported primitive names fall through to the final null return.
                default:
                    // ignore unsupported type
            }
        }
        else if (type instanceof IndexMetadata.DateTimeType) {
            // Only dates without custom formats map to timestamp; a date type with formats falls
            // through to null.
            if (((IndexMetadata.DateTimeType) type).getFormats().isEmpty()) {
                return TimestampType.TIMESTAMP;
            }
            // otherwise, skip -- custom formats are not supported
        }
        else if (type instanceof IndexMetadata.ObjectType) {
            IndexMetadata.ObjectType objectType = (IndexMetadata.ObjectType) type;

            // Each object sub-field becomes a row field of the same name, converted with its own
            // array flag through the one-argument overload.
            List<RowType.Field> fields = objectType.getFields().stream()
                    .map(field -> RowType.field(field.getName(), toPrestoType(field)))
                    .collect(ImmutableList.toImmutableList());

            return RowType.from(fields);
        }

        // null means the Elasticsearch type has no engine type here.
        return null;
    }

    public Optional<ConnectorTableHandle> initializeDeleteIntoConnector(ConnectorSession session,
                                                                        ConnectorTableHandle handle)
    {
        // Sets the per-instance flag that stops filter pushdown in applyFilter, and returns the
        // handle unchanged.
        isDeleteQuery = true;
        return Optional.of(handle);
    }

    private boolean supportsGroupBy(IndexMetadata.Field field)
    {
        // Numeric types, ip, keyword and dates allow grouping; any other type, object types
        // included, does not.
        IndexMetadata.Type type = field.getType();
        if (type instanceof IndexMetadata.PrimitiveType) {
            switch (((IndexMetadata.PrimitiveType) type).getName().toLowerCase(Locale.ENGLISH)) {
                case "boolean":
                case "byte":
                case "short":
                case "integer":
                case "long":
                case "half_float":
                case "float":
                case "double":
                case "ip":
                    return true;
                case "text":
                    // A text field qualifies only when the first sub-field of its multi-field is a
                    // keyword. Example: a text field with a keyword sub-field returns true, while
                    // a plain text field returns false.
                    if (field.isMultiField()) {
                        IndexMetadata.Type multiFieldType = ((IndexMetadata.ObjectType) field.getMultiField()).getFields().get(0).getType();
                        if (multiFieldType instanceof IndexMetadata.PrimitiveType &&
                                ((IndexMetadata.PrimitiveType) multiFieldType).getName().toLowerCase(Locale.ENGLISH).equals("keyword")) {
                            return true;
                        }
                    }
                    return false;
                case "keyword":
                    return true;
                default:
                    return false;
            }
        }
        else if (type instanceof IndexMetadata.DateTimeType) {
            return true;
        }

        return false;
    }
}
