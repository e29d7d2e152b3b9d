/*
 * Keeps the inherited hit decoding for the document id column but refuses to decode it from an
 * aggregation bucket, so pushdown aggregation over the id column fails with an error.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.decoders.IdColumnDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.block.BlockBuilder;

import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch IDColumn Decoder
 */
public class HetuIdColumnDecoder
        extends IdColumnDecoder
        implements HetuDecoder
{
    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        // Throws before the getter is called, leaving the output untouched.
        throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_AGGREGATION_NOT_SUPPORT, "Pushdown aggregation do not support on id column");
    }
}
