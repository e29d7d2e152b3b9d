/*
 * Turns each page written by the engine into one Elasticsearch bulk request, with one index
 * request per row. Each request's source maps every column name to that row's value, converted to
 * a plain Java object. appendPage walks positions and channels, and getValue converts each value
 * by type, using the session's legacy-timestamp setting and time zone. The bulk request is sent
 * inside appendPage itself, so finish has nothing left to flush and returns no fragments.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;
import com.huawei.hetu.elasticsearch.client.HetuElasticsearchClient;

import io.airlift.slice.Slice;
import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.elasticsearch.ElasticsearchConfig;
import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorPageSink;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.BooleanType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.IntegerType;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.SmallintType;
import io.prestosql.spi.type.TimestampType;
import io.prestosql.spi.type.TinyintType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;

public class ElasticsearchInsertPageSink
        implements ConnectorPageSink
{
    private final ConnectorSession session;

    private final String index;

    private final List<ElasticsearchColumnHandle> columns;

    private final HetuElasticsearchClient client;

    public ElasticsearchInsertPageSink(
            ElasticsearchConfig config,
            ConnectorSession session,
            String schema,
            String table,
            List<ElasticsearchColumnHandle> columns, HetuElasticsearchClient elasticsearchClient)
    {
        this.session = Objects.requireNonNull(session, "session is null");
        // The table name is used directly as the Elasticsearch index that every row is written to.
        this.index = Objects.requireNonNull(table, "index is null");
        this.columns = Objects.requireNonNull(columns, "columns are null");
        this.client = Objects.requireNonNull(elasticsearchClient, "client is not null");
    }

    @Override
    public CompletableFuture<?> appendPage(Page page)
    {
        // There is one bulk request per page, so a page with zero positions still reaches
        // client.insert, with an empty request.
        BulkRequest bulkRequest = new BulkRequest();

        for (int position = 0; position < page.getPositionCount(); position++) {
            IndexRequest insertRequest = new IndexRequest(index, "_doc");
            Map<String, Object> jsonMap = new HashMap<>();
            // Channel i is paired with columns.get(i), so the column list must follow the page's
            // channel order and be at least as long. Each document gets a key for every channel,
            // with null for null cells.
            for (int channel = 0; channel < page.getChannelCount(); channel++) {
                ElasticsearchColumnHandle columnHandle = columns.get(channel);
                jsonMap.put(columnHandle.getName(), getValue(columnHandle.getType(), page.getBlock(channel), position));
            }

            insertRequest.source(jsonMap);
            bulkRequest.add(insertRequest);
        }
        // The bulk request is handed to the client before returning, so the engine gets
        // NOT_BLOCKED and never waits on a pending write.
        client.insert(bulkRequest);
        return NOT_BLOCKED;
    }

    /**
     * Reads the cell at position as the Java value for type, returning null for null cells before
     * any type check. Narrow integer types are range-checked: a TINYINT holding 200 fails
     * SignedBytes.checkedCast with IllegalArgumentException, and an out-of-range INTEGER throws
     * ArithmeticException from toIntExact.
     */
    private Object getValue(Type type, Block block, int position)
    {
        if (block.isNull(position)) {
            return null;
        }
        if (type.equals(BooleanType.BOOLEAN)) {
            return type.getBoolean(block, position);
        }
        if (type.equals(TinyintType.TINYINT)) {
            return SignedBytes.checkedCast(type.getLong(block, position));
        }
        if (type.equals(SmallintType.SMALLINT)) {
            return Shorts.checkedCast(type.getLong(block, position));
        }
        if (type.equals(IntegerType.INTEGER)) {
            return Math.toIntExact(type.getLong(block, position));
        }
        if (type.equals(BigintType.BIGINT)) {
            return type.getLong(block, position);
        }
        if (type.equals(DoubleType.DOUBLE)) {
            return type.getDouble(block, position);
        }
        if (type.equals(RealType.REAL)) {
            // REAL is held as the float's raw 32 bits inside a long, so the low int is
            // reinterpreted as a float rather than converted numerically.
            return Float.intBitsToFloat(Math.toIntExact(type.getLong(block, position)));
        }
        if (type.equals(VarcharType.VARCHAR)) {
            return type.getSlice(block, position).toStringUtf8();
        }
        if (type.equals(TimestampType.TIMESTAMP)) {
            // Legacy timestamps are read as wall time in the session zone, otherwise as UTC.
            // Either way the zone is dropped and the text has no offset, e.g. 86400000 ms in UTC
            // gives 1970-01-02T00:00:00.
            if (session.isLegacyTimestamp()) {
                return Instant.ofEpochMilli(type.getLong(block, position))
                        .atZone(ZoneId.of(session.getTimeZoneKey().getId()))
                        .toLocalDateTime()
                        .format(DateTimeFormatter.ISO_DATE_TIME);
            }
            else {
                return Instant.ofEpochMilli(type.getLong(block, position))
                        .atZone(ZoneOffset.UTC)
                        .toLocalDateTime()
                        .format(DateTimeFormatter.ISO_DATE_TIME);
            }
        }

        // A type with no branch above fails the whole page, and because this happens while the
        // bulk request is still being built, nothing from that page has been sent.
        throw new IllegalArgumentException("Unhandled type: " + type);
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish()
    {
        // No commit fragments are produced because the rows were already sent in appendPage.
        return CompletableFuture.completedFuture(ImmutableList.of());
    }

    @Override
    public void abort()
    {
    }
}
