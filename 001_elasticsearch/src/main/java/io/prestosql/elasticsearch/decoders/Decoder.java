/*
 * Each call appends one column value of a search hit to output, read either from the getter or
 * from the hit itself.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.block.BlockBuilder;

import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public interface Decoder
{
    void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output);
}
