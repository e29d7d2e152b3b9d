/*
 * Fills a column with each hit's whole source document as JSON text in VARCHAR, taken from the hit
 * and not from the getter.
 */
package io.prestosql.elasticsearch.decoders;

import io.airlift.slice.Slices;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.VarcharType;

import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class SourceColumnDecoder
        implements Decoder
{
    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        String source = hit.getSourceAsString();
        if (source == null) {
            // the index does not keep _source
            output.appendNull();
        }
        else {
            // The source text is encoded as UTF-8 into the slice.
            VarcharType.VARCHAR.writeSlice(output, Slices.utf8Slice(source));
        }
    }
}
