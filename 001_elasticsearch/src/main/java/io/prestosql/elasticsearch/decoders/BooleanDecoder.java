/*
 * Writes a field's value as a BOOLEAN, or null when the value is absent.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.BooleanType;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class BooleanDecoder
        implements Decoder
{
    private final String path;

    public BooleanDecoder(String path)
    {
        this.path = Objects.requireNonNull(path, "path is null");
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        Object value = getter.get();
        if (value == null) {
            output.appendNull();
        }
        else if (value instanceof Boolean) {
            // Only a real Boolean is accepted; the string "true" or the number 1 falls through to
            // the mismatch error.
            BooleanType.BOOLEAN.writeBoolean(output, (Boolean) value);
        }
        else {
            // The path is used only here, to name the field in the error message.
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a boolean value for field '%s' of type BOOLEAN: %s", path, value));
        }
    }
}
