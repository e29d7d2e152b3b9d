/*
 * Decodes a field into an array value by running an element decoder once per value and writing
 * each result into a nested block entry.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.block.BlockBuilder;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class ArrayDecoder
        implements Decoder
{
    private final Decoder elementDecoder;

    public ArrayDecoder(String path, Decoder elementDecoder)
    {
        Objects.requireNonNull(path, "path is null");
        this.elementDecoder = Objects.requireNonNull(elementDecoder, "elementDecoder is null");
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        Object data = getter.get();
        if (data == null) {
            output.appendNull();
            return;
        }
        // Elasticsearch has no array type: any field may hold one value or a list of values
        List<?> elements = data instanceof List ? (List<?>) data : List.of(data);
        // The begin and close calls must pair, and each element decoder writes into the nested
        // builder, not into output.
        BlockBuilder array = output.beginBlockEntry();
        for (Object element : elements) {
            elementDecoder.decode(hit, () -> element, array);
        }
        output.closeEntry();
    }
}
