/*
 * Writes a base64 string field as VARBINARY, null when absent, and fails with TYPE_MISMATCH when
 * the value is not a string.
 */
package io.prestosql.elasticsearch.decoders;

import io.airlift.slice.Slices;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.VarbinaryType;

import java.util.Base64;
import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class VarbinaryDecoder
        implements Decoder
{
    private final String path;

    public VarbinaryDecoder(String path)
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
        else if (value instanceof String) {
            // The basic base64 decoder is used, so an 8-character input with one = pad yields 5
            // bytes. Input outside the basic alphabet, such as line breaks, makes it throw
            // IllegalArgumentException.
            VarbinaryType.VARBINARY.writeSlice(output, Slices.wrappedBuffer(Base64.getDecoder().decode((String) value)));
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a base64 string for field '%s' of type VARBINARY: %s", path, value));
        }
    }
}
