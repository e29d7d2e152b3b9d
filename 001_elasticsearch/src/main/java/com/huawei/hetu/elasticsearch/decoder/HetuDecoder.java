/*
 * Adds to the base decoder contract a decode step that writes one aggregation-bucket value,
 * fetched through a getter, into a block builder.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.Decoder;
import io.prestosql.spi.block.BlockBuilder;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * decoder interface
 */
public interface HetuDecoder
        extends Decoder
{
    void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output);
}
