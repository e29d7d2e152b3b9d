/*
 * Fills a column with each hit's document id as VARCHAR, reading the hit itself and ignoring the
 * getter.
 */
package io.prestosql.elasticsearch.decoders;

import io.airlift.slice.Slices;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.VarcharType;

import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class IdColumnDecoder
        implements Decoder
{
    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        VarcharType.VARCHAR.writeSlice(output, Slices.utf8Slice(hit.getId()));
    }
}
