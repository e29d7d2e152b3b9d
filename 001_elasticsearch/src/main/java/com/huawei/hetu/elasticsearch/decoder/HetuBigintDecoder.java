/*
 * Decodes a BIGINT column value from an aggregation bucket: it reads the value through the
 * supplied getter and appends it to the block, while search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.BigintDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.BigintType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;

/**
 * ElasticSearch Bigint Decoder
 */
public class HetuBigintDecoder
        extends BigintDecoder
        implements HetuDecoder
{
    public HetuBigintDecoder(String path)
    {
        super(path);
    }

    /**
     * The bucket itself is never read; only the getter's value matters. Null becomes a SQL null.
     * Any Number is narrowed with longValue, so 2.9 becomes 2. A value-count metric result
     * contributes its count.
     */
    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        Object value = getter.get();

        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof Number) {
            BigintType.BIGINT.writeLong(output, ((Number) value).longValue());
        }
        else if (value instanceof ParsedValueCount) {
            BigintType.BIGINT.writeLong(output, ((ParsedValueCount) value).getValue());
        }
        else {
            // Any other type, such as a String, is rejected as a type mismatch.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a numeric value for BIGINT field");
        }
    }
}
