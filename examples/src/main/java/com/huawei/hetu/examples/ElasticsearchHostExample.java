/*
 * Hosts the Elasticsearch connector from the command line. main turns a properties file into
 * connector settings, and run carries out one command: first the ones that need no table (tables,
 * nodes, view, dropview), then the table commands. The table commands share helpers. conditions
 * turns col=value tokens into a map, applyFilter offers that map to the connector as a
 * TupleDomain, and scan walks splits and page sources and checks the same conditions on each row
 * again. rows, value and block convert between pages and text in both directions. Writes go:
 * begin, sink append, sink finish, then the matching metadata finish call.
 */
package com.huawei.hetu.examples;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.prestosql.spi.ConnectorPlanOptimizer;
import io.prestosql.spi.Page;
import io.prestosql.spi.Plugin;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.connector.ColumnHandle;
import io.prestosql.spi.connector.ColumnMetadata;
import io.prestosql.spi.connector.Connector;
import io.prestosql.spi.connector.ConnectorInsertTableHandle;
import io.prestosql.spi.connector.ConnectorMetadata;
import io.prestosql.spi.connector.ConnectorPageSink;
import io.prestosql.spi.connector.ConnectorPageSource;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.connector.ConnectorSplit;
import io.prestosql.spi.connector.ConnectorSplitManager;
import io.prestosql.spi.connector.ConnectorSplitSource;
import io.prestosql.spi.connector.ConnectorTableHandle;
import io.prestosql.spi.connector.ConnectorTableMetadata;
import io.prestosql.spi.connector.ConnectorTransactionHandle;
import io.prestosql.spi.connector.ConnectorUpdateTableHandle;
import io.prestosql.spi.connector.Constraint;
import io.prestosql.spi.connector.ConstraintApplicationResult;
import io.prestosql.spi.connector.EngineConnectorContext;
import io.prestosql.spi.connector.EngineConnectorSession;
import io.prestosql.spi.connector.LimitApplicationResult;
import io.prestosql.spi.connector.SchemaTableName;
import io.prestosql.spi.connector.SystemTable;
import io.prestosql.spi.connector.UpdatablePageSource;
import io.prestosql.spi.function.BuiltInFunctionHandle;
import io.prestosql.spi.metadata.TableHandle;
import io.prestosql.spi.plan.AggregationNode;
import io.prestosql.spi.plan.Assignments;
import io.prestosql.spi.plan.FilterNode;
import io.prestosql.spi.plan.LimitNode;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.plan.ProjectNode;
import io.prestosql.spi.plan.Symbol;
import io.prestosql.spi.plan.TableScanNode;
import io.prestosql.spi.predicate.Domain;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.ConstantExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.VariableReferenceExpression;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.BooleanType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Does the engine's part for the Elasticsearch connector and no more: reads a catalog properties file, loads the
 * plug-in through ServiceLoader, creates the connector and, for one command, makes the engine's calls in its order.
 */
public final class ElasticsearchHostExample
{
    /**
     * Built once and passed to every connector call, so all commands share the same session.
     */
    private static final ConnectorSession SESSION = new EngineConnectorSession("UTC", false);
    /**
     * Every table and alias name given on the command line is looked up in this schema.
     */
    private static final String SCHEMA = "default";

    private ElasticsearchHostExample()
    {
    }

    public static void main(String[] args)
            throws Exception
    {
        // Only warnings and more serious messages from the root logger reach the console, so they
        // don't bury the command's output.
        LogManager.getLogManager().getLogger("").setLevel(Level.WARNING);
        Properties properties = new Properties();
        // args[0] is the catalog properties file, args[1] the command, and the rest are its
        // arguments.
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
        }
        // Maps.fromProperties returns an immutable map and the next line removes a key, so this
        // makes a mutable copy.
        Map<String, String> config = new HashMap<>(Maps.fromProperties(properties));
        // connector.name picks the connector in a catalog file and is not one of the connector's
        // own settings, so it is dropped before create().
        config.remove("connector.name");
        // getOnlyElement throws unless exactly one Plugin is on the class path and it offers
        // exactly one connector factory.
        Plugin plugin = Iterables.getOnlyElement(ServiceLoader.load(Plugin.class));
        Connector connector = Iterables.getOnlyElement(plugin.getConnectorFactories()).create("elasticsearch", config, new EngineConnectorContext());
        try {
            run(connector, args[1], Arrays.asList(args).subList(2, args.length));
        }
        finally {
            // Runs even when the command throws, so the connector is always shut down.
            connector.shutdown();
        }
    }

    private static void run(Connector connector, String command, List<String> arguments)
            throws Exception
    {
        // One transaction serves all of this run's metadata, sink, split and page-source calls.
        ConnectorTransactionHandle transaction = connector.beginTransaction(false);
        ConnectorMetadata metadata = connector.getMetadata(transaction);
        // Commands that need no table handle return inside this switch. Any other command falls
        // through to the table lookup below.
        switch (command) {
            case "tables":
                System.out.println("schemas: " + metadata.listSchemaNames(SESSION));
                metadata.listTables(SESSION, Optional.empty()).forEach(System.out::println);
                return;
            case "nodes":
                for (SystemTable table : connector.getSystemTables()) {
                    // Column types in channel order, which rows() needs to turn each page into
                    // Java values.
                    List<Type> types = table.getTableMetadata().getColumns().stream().map(ColumnMetadata::getType).collect(Collectors.toList());
                    try (ConnectorPageSource source = table.pageSource(transaction, SESSION, TupleDomain.all())) {
                        while (!source.isFinished()) {
                            rows(source.getNextPage(), types).forEach(System.out::println);
                        }
                    }
                }
                return;
            case "view":
                // Aliases are looked up as views, and the output only says whether one exists.
                System.out.println(metadata.getView(SESSION, new SchemaTableName(SCHEMA, arguments.get(0), SchemaTableName.Type.VIEW))
                        .map(view -> "alias " + arguments.get(0) + " exists").orElse("no alias " + arguments.get(0)));
                return;
            case "dropview":
                metadata.dropView(SESSION, new SchemaTableName(SCHEMA, arguments.get(0), SchemaTableName.Type.VIEW));
                System.out.println("dropped alias " + arguments.get(0));
                return;
            default:
        }

        // From here on, arguments.get(0) names the table. A missing table prints a message instead
        // of failing.
        SchemaTableName name = new SchemaTableName(SCHEMA, arguments.get(0));
        ConnectorTableHandle handle = metadata.getTableHandle(SESSION, name);
        if (handle == null) {
            System.out.println("Table " + name + " does not exist");
            return;
        }
        ConnectorTableMetadata tableMetadata = metadata.getTableMetadata(SESSION, handle);
        Map<String, ColumnHandle> columnHandles = metadata.getColumnHandles(SESSION, handle);
        // visible leaves out hidden columns; it sets the output and the channels of insert and
        // update pages. types keeps every column, hidden ones included, and update and delete look
        // up "_id" in it.
        List<ColumnMetadata> visible = tableMetadata.getColumns().stream().filter(column -> !column.isHidden()).collect(Collectors.toList());
        Map<String, Type> types = tableMetadata.getColumns().stream().collect(Collectors.toMap(ColumnMetadata::getName, ColumnMetadata::getType));
        // For example, "t price=99 where name=kiwi" gives {name=kiwi}. With no "where" token the
        // map is empty.
        Map<String, String> where = arguments.contains("where") ? conditions(arguments, arguments.indexOf("where") + 1) : ImmutableMap.of();
        switch (command) {
            case "describe":
                tableMetadata.getColumns().forEach(System.out::println);
                return;
            case "select":
            case "count":
                // select and count read their conditions straight after the table name, stopping
                // at "where" or "limit". For example, "t name=kiwi limit 2" gives {name=kiwi}.
                handle = applyFilter(metadata, handle, columnHandles, types, conditions(arguments, 1));
                int limitIndex = arguments.indexOf("limit");
                // Index 0 is the table name, so only a later "limit" counts, and the token after
                // it must be a number. If the connector declines the limit, the handle stays as it
                // was.
                if (limitIndex > 0) {
                    handle = metadata.applyLimit(SESSION, handle, Long.parseLong(arguments.get(limitIndex + 1))).map(LimitApplicationResult::getHandle).orElse(handle);
                }
                // count asks for no columns, so each row comes back as an empty list and only the
                // number of rows matters.
                List<String> names = command.equals("count") ? ImmutableList.of() : visible.stream().map(ColumnMetadata::getName).collect(Collectors.toList());
                List<List<Object>> rows = new ArrayList<>();
                // The same conditions go to scan for the second check. With count no column is
                // read, so count depends on the pushed-down filter alone.
                scan(connector, transaction, handle, columnHandles, names, types, conditions(arguments, 1), (source, row) -> rows.add(row));
                if (command.equals("count")) {
                    System.out.println(rows.size());
                }
                else {
                    System.out.println(names);
                    rows.forEach(System.out::println);
                }
                return;
            case "drop":
                metadata.dropTable(SESSION, handle);
                System.out.println("dropped " + name);
                return;
            case "analyze":
                ConnectorTableHandle statistics = metadata.getTableHandleForStatisticsCollection(SESSION, name, ImmutableMap.of());
                System.out.println("statistics: " + metadata.getStatisticsCollectionMetadata(SESSION, tableMetadata).getTableStatistics());
                // Collection begins and then finishes with no computed statistics. The line
                // printed above shows the statistics metadata the connector reports for this
                // table.
                metadata.finishStatisticsCollection(SESSION, metadata.beginStatisticsCollection(SESSION, statistics), ImmutableList.of());
                System.out.println("session properties: " + connector.getSessionProperties().stream().map(property -> property.getName()).collect(Collectors.toList()));
                return;
            case "insert":
                ConnectorInsertTableHandle insert = metadata.beginInsert(SESSION, handle);
                List<Map<String, String>> values = new ArrayList<>();
                // Rows are split on ";" and each row's tokens on spaces. For example, "t name=kiwi
                // price=40; name=fig" gives two rows, and fig has no price.
                for (String row : String.join(" ", arguments.subList(1, arguments.size())).split(";")) {
                    values.add(conditions(Arrays.asList(row.trim().split(" ")), 0));
                }
                ConnectorPageSink sink = connector.getPageSinkProvider().createPageSink(transaction, SESSION, insert);
                // One block per visible column, in table order. A column missing from a row
                // becomes null in that row, as price does for fig above.
                sink.appendPage(new Page(visible.stream().map(column -> block(column.getType(), values.stream().map(row -> row.get(column.getName())).collect(Collectors.toList()))).toArray(Block[]::new)));
                // Waits for the sink to finish before calling finishInsert, which is given no
                // fragments or statistics.
                sink.finish().get();
                metadata.finishInsert(SESSION, insert, ImmutableList.of(), ImmutableList.of());
                System.out.println("inserted " + values.size() + " rows");
                return;
            case "update":
                // The values to set run from index 2 up to "where". For example, "t set price=99
                // where name=kiwi" gives {price=99}. Index 1 is always skipped, so a col=value
                // placed there is ignored.
                Map<String, String> set = conditions(arguments.subList(0, where.isEmpty() ? arguments.size() : arguments.indexOf("where")), 2);
                ConnectorUpdateTableHandle update = metadata.beginUpdate(SESSION, handle, ImmutableList.copyOf(set.keySet()));
                // The visible columns plus "_id" at the end. This list is used both to read the
                // matching rows and as the channels of the update page.
                List<String> columns = new ArrayList<>(visible.stream().map(ColumnMetadata::getName).collect(Collectors.toList()));
                columns.add("_id");
                List<List<Object>> matching = new ArrayList<>();
                scan(connector, transaction, applyFilter(metadata, handle, columnHandles, types, where), columnHandles, columns, types, where, (source, row) -> matching.add(row));
                ConnectorPageSink updateSink = connector.getPageSinkProvider().createPageSink(transaction, SESSION, update);
                // Each channel holds the new value for a set column, the row's id as text for
                // "_id" (taken from the row's last value), and null for every other column. The
                // position count is the number of matching rows.
                updateSink.appendPage(new Page(matching.size(), columns.stream().map(column -> block(types.get(column), matching.stream()
                        .map(row -> set.containsKey(column) ? set.get(column) : column.equals("_id") ? String.valueOf(row.get(columns.size() - 1)) : null)
                        .collect(Collectors.toList()))).toArray(Block[]::new)));
                // Waits for the writes to finish before calling finishUpdate, which is given no
                // fragments.
                updateSink.finish().get();
                metadata.finishUpdate(SESSION, update, ImmutableList.of(), ImmutableList.of());
                System.out.println("updated " + matching.size() + " rows");
                return;
            case "delete":
                // Uses the handle that initializeDeleteIntoConnector returns, or the plain handle
                // if it returns none, and begins the delete on it.
                ConnectorTableHandle delete = metadata.beginDelete(SESSION, metadata.initializeDeleteIntoConnector(SESSION, handle).orElse(handle));
                ColumnHandle rowId = metadata.getUpdateRowIdColumnHandle(SESSION, delete);
                // The row-id handle goes into a copy under "_id", so the metadata's own map stays
                // untouched and scan can ask for the id by name.
                columnHandles = new HashMap<>(columnHandles);
                columnHandles.put("_id", rowId);
                // "_id" comes first so that row.get(0) is the id. The where columns follow so that
                // scan can check them again.
                List<String> deleteColumns = ImmutableList.<String>builder().add("_id").addAll(where.keySet()).build();
                List<Object> deleted = new ArrayList<>();
                // Each matching row is deleted through the source that produced it while that
                // source is still open. The id is passed as text in a one-position varchar block.
                scan(connector, transaction, applyFilter(metadata, delete, columnHandles, types, where), columnHandles, deleteColumns, types, where, (source, row) -> {
                    ((UpdatablePageSource) source).deleteRows(block(VarcharType.VARCHAR, ImmutableList.of(String.valueOf(row.get(0)))));
                    deleted.add(row.get(0));
                });
                // Runs only after every split has been read and every delete issued.
                metadata.finishDelete(SESSION, delete, ImmutableList.of());
                System.out.println("deleted " + deleted.size() + " rows");
                return;
            case "aggregate":
                aggregate(connector, transaction, handle, columnHandles, types, arguments, where);
                return;
            default:
                System.out.println("unknown command " + command);
        }
    }

    /**
     * Builds the plan the engine would for "func(col) [by col] [where col=value] [limit N]", hands it to the connector's
     * logical optimizers and runs the table scan that comes back.
     */
    private static void aggregate(Connector connector, ConnectorTransactionHandle transaction, ConnectorTableHandle handle, Map<String, ColumnHandle> columnHandles, Map<String, Type> types, List<String> arguments, Map<String, String> where)
            throws Exception
    {
        // args[1] must have the form func(col). For example, "sum(price)" gives function "sum" and
        // argument "price": the text before the first "(" is the function, and the last character
        // is dropped as the closing parenthesis.
        String call = arguments.get(1);
        String function = call.substring(0, call.indexOf('('));
        String argument = call.substring(function.length() + 1, call.length() - 1);
        // by, if present, is the single grouping column that follows the "by" token.
        Optional<String> by = arguments.contains("by") ? Optional.of(arguments.get(arguments.indexOf("by") + 1)) : Optional.empty();
        Map<String, Type> symbolTypes = new LinkedHashMap<>();
        // Scan symbols in insertion order: the aggregated column, the group column, then the where
        // columns, each with its column type. This map also gives the optimizers their symbol
        // types.
        Stream.concat(Stream.concat(Stream.of(argument), by.stream()), where.keySet().stream()).forEach(column -> symbolTypes.put(column, types.get(column)));
        // Each symbol carries its column's name and maps to that column's handle. The scan itself
        // has no constraint.
        PlanNode plan = new TableScanNode("0", new TableHandle("elasticsearch", handle, transaction), symbolTypes.keySet().stream().map(Symbol::new).collect(Collectors.toList()),
                symbolTypes.keySet().stream().collect(Collectors.toMap(Symbol::new, columnHandles::get)), TupleDomain.all());
        // One FilterNode per condition, nested, each comparing a column with the typed constant
        // that value() builds from the text.
        for (Map.Entry<String, String> condition : where.entrySet()) {
            Type type = types.get(condition.getKey());
            plan = new FilterNode("1", plan, new CallExpression("=", new BuiltInFunctionHandle("="), BooleanType.BOOLEAN, ImmutableList.of(
                    new VariableReferenceExpression(condition.getKey(), type), new ConstantExpression(value(type, condition.getValue()), type))));
        }
        Map<Symbol, RowExpression> projections = new LinkedHashMap<>();
        // The projection keeps only the aggregated and group columns, so the where columns are
        // dropped once filtering is done.
        Stream.concat(Stream.of(argument), by.stream()).forEach(column -> projections.put(new Symbol(column), new VariableReferenceExpression(column, types.get(column))));
        plan = new ProjectNode("2", plan, new Assignments(projections));
        Type type = types.get(argument);
        // count gives bigint and avg gives double. sum gives double over a double or real column
        // and bigint over any other. Any other function keeps the column's type, so max(price) on
        // a bigint column stays bigint.
        Type returnType = function.equals("count") ? BigintType.BIGINT : function.equals("avg") || (function.equals("sum") && (type.equals(DoubleType.DOUBLE) || type.equals(RealType.REAL))) ? DoubleType.DOUBLE : function.equals("sum") ? BigintType.BIGINT : type;
        // The output symbol joins the function and column, for example "sum_price". Adding its
        // type lets the optimizers and the final scan type it.
        String output = function + "_" + argument;
        symbolTypes.put(output, returnType);
        RowExpression input = new VariableReferenceExpression(argument, type);
        // A single-step aggregation with one call and no filter or mask, grouped by the by column
        // or by nothing.
        plan = new AggregationNode("3", plan, ImmutableMap.of(new Symbol(output), new AggregationNode.Aggregation(new CallExpression(function, new BuiltInFunctionHandle(function), returnType, ImmutableList.of(input)),
                ImmutableList.of(input), Optional.empty(), Optional.empty())), by.map(Symbol::new).stream().collect(Collectors.toList()), AggregationNode.Step.SINGLE);
        if (arguments.contains("limit")) {
            plan = new LimitNode("4", plan, Long.parseLong(arguments.get(arguments.indexOf("limit") + 1)), false);
        }
        // Each optimizer works on the previous one's result, in the order the provider lists them.
        for (ConnectorPlanOptimizer optimizer : connector.getConnectorPlanOptimizerProvider().getLogicalPlanOptimizers()) {
            plan = optimizer.optimize(plan, SESSION, symbolTypes);
        }
        // Only a plan reduced to a bare table scan is run. Any node left above the scan means the
        // connector did not take over the whole plan.
        if (!(plan instanceof TableScanNode)) {
            System.out.println("not pushed down: " + plan.getClass().getSimpleName());
            return;
        }
        TableScanNode scan = (TableScanNode) plan;
        List<String> names = scan.getOutputSymbols().stream().map(Symbol::getName).collect(Collectors.toList());
        // Handles come from the scan's own assignments, so symbols the optimizers introduced, such
        // as "sum_price", resolve to the handles they were given.
        Map<String, ColumnHandle> outputs = names.stream().collect(Collectors.toMap(name -> name, name -> scan.getAssignments().get(new Symbol(name))));
        System.out.println(names);
        // No conditions are checked again here, because the filter has been folded into the scan's
        // handle and the where columns are not among its outputs.
        scan(connector, transaction, scan.getTable().getConnectorHandle(), outputs, names, symbolTypes, ImmutableMap.of(), (source, row) -> System.out.println(row));
    }

    /**
     * The col=value arguments from the index on, up to "where" or "limit".
     */
    private static Map<String, String> conditions(List<String> arguments, int from)
    {
        // LinkedHashMap keeps the tokens in order, and a repeated column keeps its last value.
        Map<String, String> conditions = new LinkedHashMap<>();
        // from is clamped to 0..size, so a start past the end gives an empty map instead of an
        // exception.
        for (String argument : arguments.subList(Math.min(Math.max(from, 0), arguments.size()), arguments.size())) {
            if (argument.equals("where") || argument.equals("limit")) {
                break;
            }
            // Tokens without "=" are skipped. The split is at the first "=", so "a=b=c" gives
            // column a with value "b=c".
            if (argument.contains("=")) {
                conditions.put(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
            }
        }
        return conditions;
    }

    private static ConnectorTableHandle applyFilter(ConnectorMetadata metadata, ConnectorTableHandle handle, Map<String, ColumnHandle> columns, Map<String, Type> types, Map<String, String> conditions)
    {
        // With no conditions, the handle is returned as is and the connector is not called.
        if (conditions.isEmpty()) {
            return handle;
        }
        Map<ColumnHandle, Domain> domains = new HashMap<>();
        // The text "null" asks for rows where the column is null. Any other text becomes a
        // single-value domain of the column's type through value().
        conditions.forEach((column, text) -> domains.put(columns.get(column), text.equals("null") ? Domain.onlyNull(types.get(column)) : Domain.singleValue(types.get(column), value(types.get(column), text))));
        // If the connector declines the filter, it returns an empty Optional and the original
        // handle is kept. scan's second check still applies the conditions.
        return metadata.applyFilter(SESSION, handle, new Constraint(TupleDomain.withColumnDomains(domains))).map(ConstraintApplicationResult::getHandle).orElse(handle);
    }

    /**
     * Each row of each split of the table that matches the conditions (the engine checks the filter that it pushed down again).
     */
    private static void scan(Connector connector, ConnectorTransactionHandle transaction, ConnectorTableHandle handle, Map<String, ColumnHandle> columnHandles, List<String> columns, Map<String, Type> types, Map<String, String> conditions, BiConsumer<ConnectorPageSource, List<Object>> consumer)
            throws Exception
    {
        // columns fixes the channel order of every page and of each row list passed to the
        // consumer.
        List<Type> columnTypes = columns.stream().map(types::get).collect(Collectors.toList());
        List<ColumnHandle> handles = columns.stream().map(columnHandles::get).collect(Collectors.toList());
        // each condition's value as the connector reads it back, so that 1 matches a double's 1.0
        Map<String, Object> expected = new HashMap<>();
        // Building a one-value block and reading it back gives the same Java form that rows()
        // produces. The text "null" becomes null here, and Objects.equals then matches it against
        // null values.
        conditions.forEach((column, text) -> expected.put(column, types.get(column).getObjectValue(SESSION, block(types.get(column), Arrays.asList(text)), 0)));
        ConnectorSplitSource splits = connector.getSplitManager().getSplits(transaction, SESSION, handle, ConnectorSplitManager.SplitSchedulingStrategy.UNGROUPED_SCHEDULING);
        while (!splits.isFinished()) {
            // Splits come in batches of at most 100 until the split source reports it is finished.
            for (ConnectorSplit split : splits.getNextBatch(100)) {
                // One page source per split, closed once its pages are read, so the consumer can
                // use the source only during its own call.
                try (ConnectorPageSource source = connector.getPageSourceProvider().createPageSource(transaction, SESSION, split, handle, handles)) {
                    while (!source.isFinished()) {
                        for (List<Object> row : rows(source.getNextPage(), columnTypes)) {
                            // A condition on a column that was not read cannot be checked, so it
                            // counts as met.
                            if (conditions.entrySet().stream().allMatch(condition -> !columns.contains(condition.getKey())
                                    || Objects.equals(row.get(columns.indexOf(condition.getKey())), expected.get(condition.getKey())))) {
                                consumer.accept(source, row);
                            }
                        }
                    }
                }
            }
        }
    }

    static List<List<Object>> rows(Page page, List<Type> types)
    {
        List<List<Object>> rows = new ArrayList<>();
        // The type at index channel must describe that channel. A page with no channels yields one
        // empty list per position.
        for (int position = 0; position < page.getPositionCount(); position++) {
            List<Object> row = new ArrayList<>();
            for (int channel = 0; channel < page.getChannelCount(); channel++) {
                row.add(types.get(channel).getObjectValue(SESSION, page.getBlock(channel), position));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The value of the text as the engine holds it for the type.
     */
    static Object value(Type type, String text)
    {
        if (type.equals(VarcharType.VARCHAR)) {
            return Slices.utf8Slice(text);
        }
        if (type.equals(DoubleType.DOUBLE)) {
            return Double.parseDouble(text);
        }
        if (type.equals(RealType.REAL)) {
            // A real is held as the float's raw bits in a long. For example, "1.5" gives
            // 1069547520.
            return (long) Float.floatToRawIntBits(Float.parseFloat(text));
        }
        if (type.equals(BooleanType.BOOLEAN)) {
            // Any text other than "true", in any letter case, gives false.
            return Boolean.parseBoolean(text);
        }
        // Every other type is parsed as a long, and text that is not an integer throws
        // NumberFormatException.
        return Long.parseLong(text);
    }

    static Block block(Type type, List<String> texts)
    {
        BlockBuilder builder = type.createBlockBuilder(null, texts.size());
        for (String text : texts) {
            // Both a null entry and the text "null" become a null position.
            Object value = text == null || text.equals("null") ? null : value(type, text);
            if (value == null) {
                builder.appendNull();
            }
            else if (value instanceof Slice) {
                type.writeSlice(builder, (Slice) value);
            }
            else if (value instanceof Double) {
                type.writeDouble(builder, (Double) value);
            }
            else if (value instanceof Boolean) {
                type.writeBoolean(builder, (Boolean) value);
            }
            else {
                type.writeLong(builder, (Long) value);
            }
        }
        return builder.build();
    }
}
