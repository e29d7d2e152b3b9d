/*
 * Keeps the inherited hit decoding for nested row columns, which is built from field names and
 * per-field decoders. It rejects aggregation-bucket decoding, so pushdown aggregation over a row
 * column raises an error.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.ElasticsearchErrorCode;
import io.prestosql.elasticsearch.decoders.Decoder;
import io.prestosql.elasticsearch.decoders.RowDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.block.BlockBuilder;

import java.util.List;
import java.util.function.Supplier;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * ElasticSearch Row(unsupported type) Decoder
 */
public class HetuRowDecoder
        extends RowDecoder
        implements HetuDecoder
{
    public HetuRowDecoder(String path, List<String> fieldNames, List<Decoder> fieldDecoders)
    {
        // The field names and decoders go unchanged to the inherited row decoder.
        super(path, fieldNames, fieldDecoders);
    }

    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder builder)
    {
        // Fails without reading the getter or writing to the builder.
        throw new PrestoException(ElasticsearchErrorCode.ELASTICSEARCH_AGGREGATION_NOT_SUPPORT, "Pushdown aggregation do not support on row column");
    }
}
