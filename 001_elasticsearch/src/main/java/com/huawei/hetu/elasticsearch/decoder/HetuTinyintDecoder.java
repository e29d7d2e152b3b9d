/*
 * Decodes a TINYINT column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.TinyintDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.TinyintType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * ElasticSearch Tinyint Decoder
 */
public class HetuTinyintDecoder
        extends TinyintDecoder
        implements HetuDecoder
{
    public HetuTinyintDecoder(String path)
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
        else if (value instanceof Number) {
            // Fractions are dropped before the range check, so 3.9 becomes 3.
            long longValue = ((Number) value).longValue();
            // Bounds are -128 to 127, so 200 is rejected as a type mismatch rather than wrapping
            // to -56.
            if (longValue < Byte.MIN_VALUE || longValue > Byte.MAX_VALUE) {
                throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Value out of range for TINYINT field");
            }
            TinyintType.TINYINT.writeLong(output, longValue);
        }
        else {
            // Non-numeric values such as strings end in a type mismatch.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a numeric value for SMALLINT field");
        }
    }
}
