/*
 * Checks metadata and reading against one index with an alias. setUp builds an index whose mapping
 * covers most field types, with three documents, then opens one metadata object that most tests
 * share. The helpers table, filter and select resolve a handle, apply a single-column domain
 * through applyFilter and read the chosen columns as rows. Other tests cover views made from
 * aliases, the nodes system table, statistics collection and the metadata cache. Blue Plum's
 * document stores "active" as a string, which is what the decoder-error test relies on.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.airlift.slice.Slices;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ColumnMetadata;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorMetadata;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.Constraint;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.connector.SystemTable;
import io.prestosql.spi.predicate.Domain;
import io.prestosql.spi.predicate.Range;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.statistics.TableStatisticType;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestHetuElasticsearchRead
        extends ElasticsearchTestBase
{
    private static Connector connector;
    private static ConnectorMetadata metadata;

    @BeforeAll
    static void setUp()
            throws Exception
    {
        // The _meta entry marks tags as an array column. name is text with a "raw" keyword
        // sub-field, the source of the multifield property checked below.
        createIndex("read_test", "{\"_meta\": {\"presto\": {\"tags\": {\"isArray\": true}}}, \"properties\": {"
                        + "\"name\": {\"type\": \"text\", \"fields\": {\"raw\": {\"type\": \"keyword\"}}}, \"price\": {\"type\": \"long\"}, \"qty\": {\"type\": \"integer\"},"
                        + "\"tiny\": {\"type\": \"byte\"}, \"rating\": {\"type\": \"float\"}, \"score\": {\"type\": \"double\"}, \"active\": {\"type\": \"boolean\"},"
                        + "\"created\": {\"type\": \"date\"}, \"data\": {\"type\": \"binary\"}, \"ip\": {\"type\": \"ip\"}, \"tags\": {\"type\": \"keyword\"},"
                        + "\"dims\": {\"properties\": {\"w\": {\"type\": \"integer\"}}}}}",
                "{\"name\": \"Red Apple\", \"price\": 10, \"qty\": 1, \"tiny\": 3, \"rating\": 1.5, \"score\": 2.25, \"active\": true, \"created\": \"2020-01-02T03:04:05\","
                        + " \"data\": \"aGk=\", \"ip\": \"10.0.0.1\", \"tags\": [\"a\", \"b\"], \"dims\": {\"w\": 7}}",
                "{\"name\": \"Green Pear\", \"price\": 20}",
                "{\"name\": \"Blue Plum\", \"price\": 30, \"active\": \"true\"}");
        // The alias is listed as a table of its own.
        request("POST", "/_aliases", "{\"actions\": [{\"add\": {\"index\": \"read_test\", \"alias\": \"read_alias\"}}]}");
        connector = createConnector(Map.of());
        // All tests share this metadata and its one read-only transaction.
        metadata = connector.getMetadata(connector.beginTransaction(true));
    }

    @Test
    void testListTablesAndDescribe()
    {
        List<SchemaTableName> tables = metadata.listTables(SESSION, Optional.empty());
        assertTrue(tables.contains(new SchemaTableName("default", "read_test")));
        assertTrue(tables.contains(new SchemaTableName("default", "read_alias")));
        // Tables are listed only in the "default" schema; another schema gives an empty list.
        assertEquals(List.of(), metadata.listTables(SESSION, Optional.of("other")));
        // A missing index yields null rather than an exception.
        assertNull(metadata.getTableHandle(SESSION, new SchemaTableName("default", "no_such_index")));

        Map<String, ColumnMetadata> columns = metadata.getTableMetadata(SESSION, table("read_test")).getColumns().stream()
                .collect(Collectors.toMap(ColumnMetadata::getName, column -> column));
        // Type mapping seen here: float is real, byte tinyint, binary varbinary, ip ipaddress, an
        // object a row, and tags an array from _meta. _id, _score and _source are added columns.
        assertEquals("_id:varchar _score:real _source:varchar active:boolean created:timestamp data:varbinary dims:row(w integer) ip:ipaddress name:varchar"
                        + " price:bigint qty:integer rating:real score:double tags:array(varchar) tiny:tinyint",
                columns.values().stream().map(column -> column.getName() + ":" + column.getType()).sorted().collect(Collectors.joining(" ")));
        assertTrue(columns.get("_id").isHidden());
        assertEquals(Optional.of("raw"), columns.get("name").getProperties().get(HetuElasticsearchMetadata.MULTIFIELD_NAME));
        assertEquals(true, columns.get("name").getProperties().get(HetuElasticsearchMetadata.SUPPORTS_GROUPBY));
        assertEquals(false, columns.get("dims").getProperties().get(HetuElasticsearchMetadata.SUPPORTS_PREDICATES));
    }

    @Test
    void testSelectDecodesEachType()
            throws Exception
    {
        // price = 10 selects only the first document, the one filling every field.
        ConnectorTableHandle table = filter(table("read_test"), "price", Domain.singleValue(BigintType.BIGINT, 10L));
        List<String> names = List.of("name", "price", "qty", "tiny", "rating", "score", "active", "created", "data", "ip", "tags", "dims", "_id");
        List<Object> row = select(table, names).get(0);
        // qty and tiny read back as Long, rating as Float, created as epoch milliseconds, the dims
        // row as a list of its values.
        assertEquals(List.of("Red Apple", 10L, 1L, 3L, 1.5f, 2.25, true, 1577934245000L, "6869", "10.0.0.1", List.of("a", "b"), List.of(7L)), row.subList(0, 12));
        // The document was indexed without an id, so only the length of the 20-character generated
        // id is checked.
        assertEquals(20, ((String) row.get(12)).length());
    }

    @Test
    void testFilterAndLimit()
            throws Exception
    {
        // The filter on the text column matches the whole value "Green Pear", so only price 20
        // comes back.
        assertEquals(List.of(List.of(20L)), select(filter(table("read_test"), "name", Domain.singleValue(VarcharType.VARCHAR, Slices.utf8Slice("Green Pear"))), List.of("price")));
        // Prices 10 and 30 match, one row each.
        assertEquals(2, select(filter(table("read_test"), "price", Domain.multipleValues(BigintType.BIGINT, List.of(10L, 30L))), List.of("price")).size());
        // A range with exclusive low 10 and no high bound keeps 20 and 30; run through the alias.
        assertEquals(2, select(filter(table("read_alias"), "price", Domain.create(BigintType.BIGINT, List.of(Range.range(BigintType.BIGINT, 10L, false, null, false)), false)), List.of("price")).size());
        // Green Pear and Blue Plum have no qty, giving prices 20 and 30; the stream keeps only 20
        // to check it is there.
        assertEquals(List.of(List.of(20L)), select(filter(table("read_test"), "qty", Domain.onlyNull(BigintType.BIGINT)), List.of("price")).stream()
                .filter(row -> row.get(0).equals(20L)).collect(Collectors.toList()));
        ConnectorTableHandle limited = metadata.applyLimit(SESSION, table("read_test"), 1).get().getHandle();
        assertEquals(1, select(limited, List.of("price")).size());
        // A second, larger limit on an already-limited handle is refused.
        assertFalse(metadata.applyLimit(SESSION, limited, 2).isPresent());
        // With no columns each document still counts as a row: 3.
        assertEquals(3, select(table("read_test"), List.of()).size());
        assertEquals(1, select(filter(table("read_test"), "price", Domain.singleValue(BigintType.BIGINT, 20L)), List.of()).size());
    }

    @Test
    void testWrongValueForDecoder()
    {
        // Reading "active" across all rows reaches Blue Plum's string value, and the decode fails.
        PrestoException e = assertThrows(PrestoException.class, () -> select(table("read_test"), List.of("active")));
        assertEquals(StandardErrorCode.TYPE_MISMATCH.toErrorCode().getCode(), e.getErrorCode().getCode());
    }

    @Test
    void testViewsNodesAndStatistics()
            throws Exception
    {
        request("POST", "/_aliases", "{\"actions\": [{\"add\": {\"index\": \"read_test\", \"alias\": \"drop_alias\"}}]}");
        // An alias read as a VIEW-typed name counts as a view; the same name without the type does
        // not.
        SchemaTableName view = new SchemaTableName("default", "drop_alias", SchemaTableName.Type.VIEW);
        assertTrue(metadata.getView(SESSION, view).isPresent());
        assertFalse(metadata.getView(SESSION, new SchemaTableName("default", "drop_alias")).isPresent());
        metadata.dropView(SESSION, view);
        assertFalse(metadata.getView(SESSION, view).isPresent());
        // Dropping again fails with a PrestoException.
        assertThrows(PrestoException.class, () -> metadata.dropView(SESSION, view));

        // Only the first system table is used; its block 1 holds the node's HTTP address.
        SystemTable nodes = connector.getSystemTables().iterator().next();
        try (ConnectorPageSource source = nodes.pageSource(null, SESSION, TupleDomain.all())) {
            assertEquals(elasticsearch.getHttpAddress(), VarcharType.VARCHAR.getSlice(source.getNextPage().getBlock(1), 0).toStringUtf8());
        }

        SchemaTableName name = new SchemaTableName("default", "read_test");
        ConnectorTableHandle handle = metadata.beginStatisticsCollection(SESSION, metadata.getTableHandleForStatisticsCollection(SESSION, name, Map.of()));
        // Only ROW_COUNT is offered for statistics.
        assertEquals(Set.of(TableStatisticType.ROW_COUNT), metadata.getStatisticsCollectionMetadata(SESSION, metadata.getTableMetadata(SESSION, handle)).getTableStatistics());
        assertEquals(List.of(), connector.getSessionProperties());
    }

    @Test
    void testMetadataCacheAndDropTable()
            throws Exception
    {
        createIndex("cached_test", "{\"properties\": {\"price\": {\"type\": \"long\"}}}");
        // A separate connector with the metadata cache turned on.
        HetuElasticsearchMetadata cached = (HetuElasticsearchMetadata) createConnector(Map.of("elasticsearch.allow-cache-metadata", "true")).getMetadata(null);
        ConnectorTableHandle handle = cached.getTableHandle(SESSION, new SchemaTableName("default", "cached_test"));
        cached.getColumnHandles(SESSION, handle);
        // The second lookup returns a handle equal to the first.
        assertEquals(handle, cached.getTableHandle(SESSION, new SchemaTableName("default", "cached_test")));
        // One column-cache entry after the column read.
        assertEquals(1, cached.getColumnsCache().size());
        cached.dropTable(SESSION, handle);
        // Dropping the table clears both caches.
        assertEquals(0, cached.getTablesCache().size() + cached.getColumnsCache().size());
        // The index is gone afterwards, so the lookup gives null.
        assertNull(cached.getTableHandle(SESSION, new SchemaTableName("default", "cached_test")));
    }

    private static ConnectorTableHandle table(String name)
    {
        return metadata.getTableHandle(SESSION, new SchemaTableName("default", name));
    }

    private static ConnectorTableHandle filter(ConnectorTableHandle table, String column, Domain domain)
    {
        ColumnHandle handle = metadata.getColumnHandles(SESSION, table).get(column);
        // get() throws if the filter was not accepted.
        return metadata.applyFilter(SESSION, table, new Constraint(TupleDomain.withColumnDomains(ImmutableMap.of(handle, domain)))).get().getHandle();
    }

    private static List<List<Object>> select(ConnectorTableHandle table, List<String> names)
            throws Exception
    {
        Map<String, ColumnHandle> handles = metadata.getColumnHandles(SESSION, table);
        Map<String, Type> types = metadata.getTableMetadata(SESSION, table).getColumns().stream().collect(Collectors.toMap(ColumnMetadata::getName, ColumnMetadata::getType));
        // Handles and types are looked up by name in the same order, so each read column lines up
        // with its type.
        return read(connector, table, names.stream().map(handles::get).collect(ImmutableList.toImmutableList()), names.stream().map(types::get).collect(ImmutableList.toImmutableList()));
    }
}
