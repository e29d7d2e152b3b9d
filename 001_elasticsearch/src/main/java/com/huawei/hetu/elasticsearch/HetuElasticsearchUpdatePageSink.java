/*
 * Updates documents in one Elasticsearch index page by page, matching rows by the built-in id
 * column and running one painless script on every matched document. appendPage walks each row and
 * channel, turns cells into Java values through getValue, adds each id as a term query, and sends
 * an update-by-query request once more than 1000 ids are gathered, then one more for the rest.
 * Script parameters come from the assigned columns of the first row of the page, and the script
 * text comes from HetuElasticsearchQueryBuilder.createUpdateScript. finish returns no fragments,
 * and abort does nothing.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.base.Preconditions;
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
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class HetuElasticsearchUpdatePageSink
        implements ConnectorPageSink
{
    private final ConnectorSession session;
    private final ElasticsearchConfig config;
    private final String schema;
    private final String index;
    private final List<ElasticsearchColumnHandle> columns;
    private final HetuElasticsearchClient client;
    /**
     * Names of the columns the script assigns; each name becomes a key of the script parameter
     * map.
     */
    private final List<String> assignmentList;
    /**
     * Count of id terms in the bool query not yet sent; it is reset to 0 after each send, so it is
     * 0 again when a page that sent anything ends.
     */
    private int batchSize;

    public HetuElasticsearchUpdatePageSink(ElasticsearchConfig config,
                                           ConnectorSession session,
                                           String schema,
                                           String index,
                                           List<ElasticsearchColumnHandle> columns,
                                           HetuElasticsearchClient elasticsearchClient,
                                           List<String> assignmentList)
    {
        this.config = Objects.requireNonNull(config, "config is null");
        this.session = Objects.requireNonNull(session, "session is null");
        this.schema = Objects.requireNonNull(schema, "schema is null");
        this.index = Objects.requireNonNull(index, "index is null");
        this.columns = Objects.requireNonNull(columns, "columns are null");
        this.client = Objects.requireNonNull(elasticsearchClient, "client is null");
        this.assignmentList = Objects.requireNonNull(assignmentList, "assignmentItems are null");
    }

    @Override
    public CompletableFuture<?> appendPage(Page page)
    {
        UpdateByQueryRequest updateRequest = new UpdateByQueryRequest(index);
        Map<String, Object> assignmentMap = new HashMap<>();
        // Seeding every assigned name with null lets containsKey pick out assigned columns below;
        // a name that matches no column keeps a null parameter.
        assignmentList.forEach(assignment -> assignmentMap.put(assignment, null));
        String updateScript = HetuElasticsearchQueryBuilder.createUpdateScript(assignmentList);
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        for (int position = 0; position < page.getPositionCount(); position++) {
            for (int channel = 0; channel < page.getChannelCount(); channel++) {
                // The page channel index is used as an index into columns, so columns must be in
                // the page's channel order.
                ElasticsearchColumnHandle columnHandle = columns.get(channel);
                // assigned values are taken from the first row only
                if (position == 0 && assignmentMap.containsKey(columnHandle.getName())) {
                    assignmentMap.put(columnHandle.getName(), getValue(columnHandle.getType(), page.getBlock(channel), position));
                }
                if (columnHandle.getName().equals(HetuBuiltinColumns.ID.getName())) {
                    // Each id is a should clause of a bool query with no must clause, so a
                    // document matches when any one of the ids matches.
                    boolQueryBuilder.should(new TermQueryBuilder(HetuBuiltinColumns.ID.getName(), getValue(columnHandle.getType(), page.getBlock(channel), position).toString()));
                    batchSize++;
                }
            }
            // Checked after each row: with one id per row, the send happens at row 1001, so a page
            // of 2500 rows sends 1001, 1001, then 498 ids in the final request.
            if (batchSize > 1000) {
                Script script = new Script(ScriptType.INLINE, "painless", updateScript, assignmentMap);
                updateRequest.setScript(script);
                updateRequest.setQuery(boolQueryBuilder);
                // The same request object is reused for every send of this page; its script and
                // query are replaced before each call.
                client.update(updateRequest);
                boolQueryBuilder = new BoolQueryBuilder();
                batchSize = 0;
            }
        }
        // Sends the leftover ids; a page with no rows or no id column sends nothing.
        if (batchSize > 0) {
            Script script = new Script(ScriptType.INLINE, "painless", updateScript, assignmentMap);
            updateRequest.setScript(script);
            updateRequest.setQuery(boolQueryBuilder);
            client.update(updateRequest);
            batchSize = 0;
        }
        return NOT_BLOCKED;
    }

    /**
     * Converts one cell into a Java value usable as a script parameter or, through toString, as an
     * id term.
     */
    private Object getValue(Type type, Block block, int position)
    {
        if (type.equals(BooleanType.BOOLEAN)) {
            return type.getBoolean(block, position);
        }
        if (type.equals(TinyintType.TINYINT)) {
            // checkedCast throws IllegalArgumentException and toIntExact throws
            // ArithmeticException when the long is out of range for the narrower type.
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
            // REAL values are held as float bits in the low 32 bits of the long, so the bits are
            // turned back into a float.
            return Float.intBitsToFloat(Math.toIntExact(type.getLong(block, position)));
        }
        if (type.equals(VarcharType.VARCHAR)) {
            return type.getSlice(block, position).toStringUtf8();
        }
        if (type.equals(TimestampType.TIMESTAMP)) {
            // Only legacy timestamp semantics are handled; epoch millis are shown in the session
            // time zone, so 0 under UTC becomes "1970-01-01T00:00:00".
            Preconditions.checkState(session.isLegacyTimestamp(), "New timestamp semantics not yet supported");
            return Instant.ofEpochMilli(type.getLong(block, position))
                    .atZone(ZoneId.of(session.getTimeZoneKey().getId()))
                    .toLocalDateTime()
                    .format(DateTimeFormatter.ISO_DATE_TIME);
        }
        // Any other type, such as date or decimal, fails the whole page.
        throw new IllegalArgumentException("Unhandled type: " + type);
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish()
    {
        // All updates are sent during appendPage, so there is no commit data to return.
        return CompletableFuture.completedFuture(ImmutableList.of());
    }

    @Override
    public void abort()
    {
    }
}
