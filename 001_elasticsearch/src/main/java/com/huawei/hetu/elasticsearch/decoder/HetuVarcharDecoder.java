/*
 * Turns one Elasticsearch field value, fetched through a supplier, into a VARCHAR entry in a
 * Presto block, for both search hits and aggregation buckets. Strings are written as UTF-8, a map
 * holding "lat" and "lon" keys is written as "(lat,lon)", null appends a null, and any other value
 * fails with TYPE_MISMATCH. The two decode overloads follow the same steps and differ only in
 * their final error message.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.airlift.slice.Slices;
import io.prestosql.elasticsearch.decoders.VarcharDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.VarcharType;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Varchar decoder
 */
public class HetuVarcharDecoder
        extends VarcharDecoder
        implements HetuDecoder
{
    /**
     * Kept so the search-hit overload can name the field in its error message.
     */
    private final String path;

    public HetuVarcharDecoder(String path)
    {
        super(path);
        this.path = Objects.requireNonNull(path, "path is null");
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        // The getter is called once, and its raw value picks the branch below.
        Object value = getter.get();

        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof String) {
            VarcharType.VARCHAR.writeSlice(output, Slices.utf8Slice(value.toString()));
        }
        else if (value instanceof HashMap) {
            // Only HashMap instances reach this cast; other Map types fall through to the final
            // error branch.
            HashMap<Object, Object> valueMap = (HashMap<Object, Object>) value;
            StringBuilder outputStr = new StringBuilder();
            if (valueMap != null && valueMap.containsKey("lat") && valueMap.containsKey("lon")) {
                // For example, {lat=52.1, lon=4.3} becomes "(52.1,4.3)"; a key that maps to null
                // is written as "null".
                outputStr.append("(").append(valueMap.get("lat")).append(",").append(valueMap.get("lon")).append(")");
                VarcharType.VARCHAR.writeSlice(output, Slices.utf8Slice(outputStr.toString()));
            }
            else {
                // A map that lacks either coordinate key is rejected rather than written as text.
                throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a location value for this field");
            }
        }
        else {
            // The message names the field path and the value's class, e.g. an Integer 5 shows "5
            // [Integer]".
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a string or numeric value for field '%s' of type VARCHAR: %s [%s]", path, value, value.getClass().getSimpleName()));
        }
    }

    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        // Aggregation buckets take the same path as search hits.
        Object value = getter.get();

        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof String) {
            VarcharType.VARCHAR.writeSlice(output, Slices.utf8Slice(value.toString()));
        }
        else if (value instanceof HashMap) {
            HashMap<Object, Object> valueMap = (HashMap<Object, Object>) value;
            StringBuilder outputStr = new StringBuilder();
            if (valueMap != null && valueMap.containsKey("lat") && valueMap.containsKey("lon")) {
                outputStr.append("(").append(valueMap.get("lat")).append(",").append(valueMap.get("lon")).append(")");
                VarcharType.VARCHAR.writeSlice(output, Slices.utf8Slice(outputStr.toString()));
            }
            else {
                throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a location value for this field");
            }
        }
        else {
            // Unlike the search-hit overload, this message does not name the field path.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a string value for VARCHAR field");
        }
    }
}
