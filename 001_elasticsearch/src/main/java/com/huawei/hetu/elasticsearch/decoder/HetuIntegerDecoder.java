/*
 * Decodes an INTEGER column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.IntegerDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.IntegerType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Integer decoder
 */
public class HetuIntegerDecoder
        extends IntegerDecoder
        implements HetuDecoder
{
    public HetuIntegerDecoder(String path)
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
            // The Number is first truncated to long, so 5.8 becomes 5. Math.toIntExact then throws
            // ArithmeticException, not a PrestoException, when the value is outside the int range,
            // for example 3000000000.
            IntegerType.INTEGER.writeLong(output, Math.toIntExact(((Number) value).longValue()));
        }
        else {
            // Non-numeric values such as strings are a type mismatch.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a numeric value for INTEGER field");
        }
    }
}
