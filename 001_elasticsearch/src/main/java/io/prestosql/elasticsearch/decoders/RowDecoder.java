/*
 * Decodes an object field into a ROW by looking up each declared sub-field by name in the value's
 * map and handing it to the matching decoder. fieldNames and fieldDecoders are parallel lists:
 * entry i of one pairs with entry i of the other, in the order the row's fields are written.
 */
package io.prestosql.elasticsearch.decoders;

import com.google.common.collect.ImmutableList;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class RowDecoder
        implements Decoder
{
    private final String path;
    private final List<String> fieldNames;
    private final List<Decoder> fieldDecoders;

    public RowDecoder(String path, List<String> fieldNames, List<Decoder> fieldDecoders)
    {
        this.path = Objects.requireNonNull(path, "path is null");
        this.fieldNames = ImmutableList.copyOf(Objects.requireNonNull(fieldNames, "fieldNames is null"));
        this.fieldDecoders = ImmutableList.copyOf(Objects.requireNonNull(fieldDecoders, "fieldDecoders is null"));
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        Object data = getter.get();
        if (data == null) {
            output.appendNull();
        }
        else if (data instanceof Map) {
            Map<?, ?> fields = (Map<?, ?>) data;
            BlockBuilder row = output.beginBlockEntry();
            // Map keys not in fieldNames are skipped, and a listed name missing from the map
            // reaches its decoder as null. For example, {a: 1} with fields a and b gives decoder b
            // a null value.
            for (int i = 0; i < fieldDecoders.size(); i++) {
                // Copied to a local so the lambda captures a fixed name and not the changing loop
                // index.
                String fieldName = fieldNames.get(i);
                fieldDecoders.get(i).decode(hit, () -> fields.get(fieldName), row);
            }
            output.closeEntry();
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected an object for field '%s' of type ROW: %s [%s]", path, data, data.getClass().getSimpleName()));
        }
    }
}
