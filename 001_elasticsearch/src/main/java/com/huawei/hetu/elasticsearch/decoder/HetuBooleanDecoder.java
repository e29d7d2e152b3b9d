/*
 * Decodes a BOOLEAN column value from an aggregation bucket through the supplied getter, while
 * search-hit decoding is inherited.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.BooleanDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.BooleanType;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * ElasticSearch Boolean Decoder
 */
public class HetuBooleanDecoder
        extends BooleanDecoder
        implements HetuDecoder
{
    public HetuBooleanDecoder(String path)
    {
        super(path);
    }

    /**
     * Only null or a Boolean instance is accepted. Strings such as "true" and numbers such as 1
     * are not converted and end in a type-mismatch error.
     */
    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        Object value = getter.get();

        // A null from the getter stays a SQL null rather than turning into false.
        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof Boolean) {
            BooleanType.BOOLEAN.writeBoolean(output, (Boolean) value);
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Expected a boolean value for BOOLEAN field");
        }
    }
}
