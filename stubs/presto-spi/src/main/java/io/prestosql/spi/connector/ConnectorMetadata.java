// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.airlift.slice.Slice;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.statistics.ComputedStatistics;
import io.prestosql.spi.statistics.TableStatisticsMetadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

public interface ConnectorMetadata
{
    List<String> listSchemaNames(ConnectorSession session);

    ConnectorTableHandle getTableHandle(ConnectorSession session, SchemaTableName tableName);

    ConnectorTableMetadata getTableMetadata(ConnectorSession session, ConnectorTableHandle table);

    List<SchemaTableName> listTables(ConnectorSession session, Optional<String> schemaName);

    Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle);

    ColumnMetadata getColumnMetadata(ConnectorSession session, ConnectorTableHandle tableHandle, ColumnHandle columnHandle);

    default ConnectorTableProperties getTableProperties(ConnectorSession session, ConnectorTableHandle table)
    {
        throw notSupported();
    }

    default Optional<ConstraintApplicationResult<ConnectorTableHandle>> applyFilter(ConnectorSession session, ConnectorTableHandle table, Constraint constraint)
    {
        return Optional.empty();
    }

    default Optional<LimitApplicationResult<ConnectorTableHandle>> applyLimit(ConnectorSession session, ConnectorTableHandle table, long limit)
    {
        return Optional.empty();
    }

    default void dropTable(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported();
    }

    default Optional<ConnectorViewDefinition> getView(ConnectorSession session, SchemaTableName viewName)
    {
        return Optional.empty();
    }

    default void dropView(ConnectorSession session, SchemaTableName viewName)
    {
        throw notSupported();
    }

    default ConnectorInsertTableHandle beginInsert(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported();
    }

    default Optional<ConnectorOutputMetadata> finishInsert(ConnectorSession session, ConnectorInsertTableHandle insertHandle, Collection<Slice> fragments, Collection<ComputedStatistics> computedStatistics)
    {
        throw notSupported();
    }

    default ConnectorUpdateTableHandle beginUpdate(ConnectorSession session, ConnectorTableHandle tableHandle, List<String> updateColumns)
    {
        throw notSupported();
    }

    default Optional<ConnectorOutputMetadata> finishUpdate(ConnectorSession session, ConnectorUpdateTableHandle updateHandle, Collection<Slice> fragments, Collection<ComputedStatistics> computedStatistics)
    {
        throw notSupported();
    }

    default Optional<ConnectorTableHandle> initializeDeleteIntoConnector(ConnectorSession session, ConnectorTableHandle handle)
    {
        return Optional.empty();
    }

    default ColumnHandle getUpdateRowIdColumnHandle(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported();
    }

    default ConnectorTableHandle beginDelete(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported();
    }

    default void finishDelete(ConnectorSession session, ConnectorTableHandle tableHandle, Collection<Slice> fragments)
    {
        throw notSupported();
    }

    default OptionalLong executeDelete(ConnectorSession session, ConnectorTableHandle handle)
    {
        throw notSupported();
    }

    default ConnectorTableHandle getTableHandleForStatisticsCollection(ConnectorSession session, SchemaTableName tableName, Map<String, Object> analyzeProperties)
    {
        throw notSupported();
    }

    default TableStatisticsMetadata getStatisticsCollectionMetadata(ConnectorSession session, ConnectorTableMetadata tableMetadata)
    {
        throw notSupported();
    }

    default ConnectorTableHandle beginStatisticsCollection(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported();
    }

    default void finishStatisticsCollection(ConnectorSession session, ConnectorTableHandle tableHandle, Collection<ComputedStatistics> computedStatistics)
    {
        throw notSupported();
    }

    private static PrestoException notSupported()
    {
        // Every unsupported default here throws NOT_SUPPORTED with this one shared message,
        // whereas the SPI's own defaults name the operation in theirs, such as dropping tables.
        return new PrestoException(StandardErrorCode.NOT_SUPPORTED, "This connector does not support this operation");
    }
}
