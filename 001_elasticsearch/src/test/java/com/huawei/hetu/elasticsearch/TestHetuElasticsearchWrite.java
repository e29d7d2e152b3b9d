/*
 * Drives the Elasticsearch connector's write path the way the engine does, against indexes that
 * the base class creates. One connector and one metadata object are made once and serve both
 * tests. The first test inserts rows through a page sink, updates them by the row ids a scan reads
 * back, then deletes one through an updatable page source, checking the contents after each step.
 * The second test checks which values the sinks refuse. The helpers build pages with blocks in the
 * table's visible-column order and read rows back as sorted strings.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slices;
import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorInsertTableHandle;
import io.prestosql.spi.connector.ConnectorMetadata;
import io.prestosql.spi.connector.ConnectorPageSink;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorUpdateTableHandle;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.connector.UpdatablePageSource;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.TinyintType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TestHetuElasticsearchWrite
        extends ElasticsearchTestBase
{
    /**
     * Set once in setUp and shared by both tests, so every handle, sink and source comes from this
     * one connector and its single transaction.
     */
    private static Connector connector;
    private static ConnectorMetadata metadata;

    @BeforeAll
    static void setUp()
    {
        connector = createConnector(Map.of());
        metadata = connector.getMetadata(connector.beginTransaction(false));
    }

    @Test
    void testInsertUpdateDelete()
            throws Exception
    {
        // The mapping makes name a keyword and price a long, read back below as varchar and
        // bigint.
        createIndex("write_test", "{\"properties\": {\"name\": {\"type\": \"keyword\"}, \"price\": {\"type\": \"long\"}}}");
        ConnectorTableHandle table = metadata.getTableHandle(SESSION, new SchemaTableName("default", "write_test"));
        ConnectorInsertTableHandle insert = metadata.beginInsert(SESSION, table);
        ConnectorPageSink sink = connector.getPageSinkProvider().createPageSink(null, SESSION, insert);
        // Two rows: kiwi with price 40, and fig with a null price. page() puts each block in the
        // table's column order, whatever order the map has.
        sink.appendPage(page(table, Map.of("name", varchar("kiwi", "fig"), "price", block(BigintType.BIGINT, 40L, null))));
        // finish() returns a future, and get() waits for it so the rows are written before they
        // are read back.
        sink.finish().get();
        // rows() sorts by name, so fig comes first, and its null price prints as the text "null".
        assertEquals(List.of(List.of("fig", "null"), List.of("kiwi", "40")), rows(table));

        // The update handle names only price. The new names "a" and "b" sent below are never
        // expected to appear in the result.
        ConnectorUpdateTableHandle update = metadata.beginUpdate(SESSION, table, List.of("price"));
        List<ColumnHandle> columns = ImmutableList.of(column(table, "name"), column(table, "price"), metadata.getUpdateRowIdColumnHandle(SESSION, table));
        // Reading the row-id column as varchar puts each document's id in the third place of every
        // row.
        List<List<Object>> ids = read(connector, table, columns, List.of(VarcharType.VARCHAR, BigintType.BIGINT, VarcharType.VARCHAR));
        ConnectorPageSink updateSink = connector.getPageSinkProvider().createPageSink(null, SESSION, update);
        Page rows = page(table, Map.of("name", varchar("a", "b"), "price", block(BigintType.BIGINT, 99L, 99L)));
        // Keeps the first two blocks of the ordered page and adds the ids as a third channel. Both
        // rows get price 99, so it does not matter which id pairs with which row.
        updateSink.appendPage(new Page(rows.getBlock(0), rows.getBlock(1), varchar((String) ids.get(0).get(2), (String) ids.get(1).get(2))));
        // No finish() is called on this sink, yet the new prices are expected to be readable right
        // after appendPage.
        assertEquals(List.of(List.of("fig", "99"), List.of("kiwi", "99")), rows(table));

        // initializeDeleteIntoConnector returns an Optional, and get() expects it to be present
        // here.
        ConnectorTableHandle delete = metadata.beginDelete(SESSION, metadata.initializeDeleteIntoConnector(SESSION, table).get());
        // The source reads only the row-id column of the first split in the first batch.
        // deleteRows goes through it while try-with-resources keeps it open.
        try (ConnectorPageSource source = connector.getPageSourceProvider().createPageSource(null, SESSION, connector.getSplitManager().getSplits(null, SESSION, delete, null).getNextBatch(1).get(0),
                delete, List.of(metadata.getUpdateRowIdColumnHandle(SESSION, delete)))) {
            ((UpdatablePageSource) source).deleteRows(varchar((String) ids.get(0).get(2)));
        }
        // One of the two documents was deleted by id, so one is left.
        assertEquals(1, rows(table).size());
    }

    @Test
    void testRejectedValues()
            throws Exception
    {
        createIndex("reject_test", "{\"properties\": {\"tiny\": {\"type\": \"byte\"}, \"data\": {\"type\": \"binary\"}, \"created\": {\"type\": \"date\"}}}");
        ConnectorTableHandle table = metadata.getTableHandle(SESSION, new SchemaTableName("default", "reject_test"));
        List<String> order = order(table);
        ConnectorPageSink sink = connector.getPageSinkProvider().createPageSink(null, SESSION, metadata.beginInsert(SESSION, table));
        // Only tiny gets a value: 300, outside a byte's range of -128 to 127. Every other channel
        // holds a single null.
        Block[] outOfRange = order.stream().map(name -> name.equals("tiny") ? block(TinyintType.TINYINT, 300L) : block(BigintType.BIGINT, (Long) null)).toArray(Block[]::new);
        assertThrows(IllegalArgumentException.class, () -> sink.appendPage(new Page(outOfRange)));
        // The binary column gets the varchar "x", which the sink is expected to refuse with
        // IllegalArgumentException.
        Block[] unhandled = order.stream().map(name -> name.equals("data") ? varchar("x") : block(BigintType.BIGINT, (Long) null)).toArray(Block[]::new);
        assertThrows(IllegalArgumentException.class, () -> sink.appendPage(new Page(unhandled)));

        ConnectorPageSink updateSink = connector.getPageSinkProvider().createPageSink(null, SESSION, metadata.beginUpdate(SESSION, table, List.of("created")));
        // Every channel holds a bigint 0, including the date column being updated. This page
        // carries no row-id channel.
        Block[] timestamps = order.stream().map(name -> block(BigintType.BIGINT, 0L)).toArray(Block[]::new);
        assertThrows(IllegalStateException.class, () -> updateSink.appendPage(new Page(timestamps)));
    }

    private static List<String> order(ConnectorTableHandle table)
    {
        // Hidden columns are left out, so this matches the channels that the pages in these tests
        // carry.
        return metadata.getTableMetadata(SESSION, table).getColumns().stream().filter(column -> !column.isHidden()).map(column -> column.getName()).collect(ImmutableList.toImmutableList());
    }

    /**
     * The blocks in the order of the table's columns, as the engine writes them.
     */
    private static Page page(ConnectorTableHandle table, Map<String, Block> blocks)
    {
        return new Page(order(table).stream().map(blocks::get).toArray(Block[]::new));
    }

    private static ColumnHandle column(ConnectorTableHandle table, String name)
    {
        return metadata.getColumnHandles(SESSION, table).get(name);
    }

    private static List<List<String>> rows(ConnectorTableHandle table)
            throws Exception
    {
        // Turning values into strings lets a null compare as "null". Sorting by name makes the
        // result independent of the order in which the scan returns documents.
        return read(connector, table, List.of(column(table, "name"), column(table, "price")), List.of(VarcharType.VARCHAR, BigintType.BIGINT)).stream()
                .map(row -> List.of(String.valueOf(row.get(0)), String.valueOf(row.get(1))))
                .sorted((left, right) -> left.get(0).compareTo(right.get(0)))
                .collect(ImmutableList.toImmutableList());
    }

    private static Block varchar(String... values)
    {
        BlockBuilder builder = VarcharType.VARCHAR.createBlockBuilder(null, values.length);
        for (String value : values) {
            VarcharType.VARCHAR.writeSlice(builder, Slices.utf8Slice(value));
        }
        return builder.build();
    }

    private static Block block(Type type, Long... values)
    {
        BlockBuilder builder = type.createBlockBuilder(null, values.length);
        for (Long value : values) {
            // A null Long becomes a null position, so one call can mix values and nulls.
            if (value == null) {
                builder.appendNull();
            }
            else {
                type.writeLong(builder, value);
            }
        }
        return builder.build();
    }
}
