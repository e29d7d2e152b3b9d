/*
 * Decodes a VARBINARY column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.airlift.slice.Slices;
import io.prestosql.elasticsearch.decoders.VarbinaryDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.VarbinaryType;

import java.util.Base64;
import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Varbinary decoder
 */
public class HetuVarbinaryDecoder
        extends VarbinaryDecoder
        implements HetuDecoder
{
    public HetuVarbinaryDecoder(String path)
    {
        super(path);
    }

    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        Object value = getter.get();

        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof String) {
            // The string is treated as standard Base64 and decoded to raw bytes, so "AQI=" yields
            // the two bytes 0x01 0x02. Malformed Base64 makes the JDK decoder throw
            // IllegalArgumentException.
            VarbinaryType.VARBINARY.writeSlice(output, Slices.wrappedBuffer(Base64.getDecoder().decode(value.toString())));
        }
        else {
            // Only strings are accepted; any other type is a type mismatch.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a string value for VARCHAR field");
        }
    }
}
