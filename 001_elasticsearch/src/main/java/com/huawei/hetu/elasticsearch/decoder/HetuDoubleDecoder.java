/*
 * Decodes a DOUBLE column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.DoubleDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.DoubleType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Double decoder
 */
public class HetuDoubleDecoder
        extends DoubleDecoder
        implements HetuDecoder
{
    public HetuDoubleDecoder(String path)
    {
        super(path);
    }

    /**
     * Null maps to SQL null. Any Number is widened with doubleValue, so an integer count of 7
     * becomes 7.0, and a Long beyond 2^53 may lose low digits. Anything else, such as a String, is
     * a type mismatch.
     */
    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        Object value = getter.get();

        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof Number) {
            DoubleType.DOUBLE.writeDouble(output, ((Number) value).doubleValue());
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a numeric value for DOUBLE field");
        }
    }
}
