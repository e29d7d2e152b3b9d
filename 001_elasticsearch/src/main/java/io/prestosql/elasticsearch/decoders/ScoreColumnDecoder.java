/*
 * Fills a column with each hit's relevance score as REAL, stored as the float's raw int bits; the
 * getter is ignored.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.RealType;

import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class ScoreColumnDecoder
        implements Decoder
{
    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        RealType.REAL.writeLong(output, Float.floatToRawIntBits(hit.getScore()));
    }
}
