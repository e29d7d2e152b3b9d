/*
 * Decodes a REAL column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.RealDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.RealType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Real decoder
 */
public class HetuRealDecoder
        extends RealDecoder
        implements HetuDecoder
{
    public HetuRealDecoder(String path)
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
            // REAL is stored in the block as raw 32-bit float bits held in a long, so the Number
            // is narrowed to float first. A double such as 0.1 therefore keeps only float
            // precision, and values beyond float range become infinity.
            RealType.REAL.writeLong(output, Float.floatToRawIntBits(((Number) value).floatValue()));
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a numeric value for REAL field");
        }
    }
}
