/*
 * Decodes a SMALLINT column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.SmallintDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.SmallintType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Small Int decoder
 */
public class HetuSmallintDecoder
        extends SmallintDecoder
        implements HetuDecoder
{
    public HetuSmallintDecoder(String path)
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
            // Fractions are dropped by longValue before the range check, so 12.7 is written as 12.
            long longValue = ((Number) value).longValue();
            // The check runs on the long against the 16-bit range -32768 to 32767, so 40000 is
            // rejected as a type mismatch instead of wrapping around.
            if (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE) {
                throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Value out of range for SMALLINT field");
            }
            SmallintType.SMALLINT.writeLong(output, longValue);
        }
        else {
            // Non-numeric values such as strings are a type mismatch.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a numeric value for SMALLINT field");
        }
    }
}
