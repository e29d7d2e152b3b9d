/*
 * Writes a numeric field as a REAL, null when absent, and fails with TYPE_MISMATCH for any
 * non-number.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.RealType;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class RealDecoder
        implements Decoder
{
    private final String path;

    public RealDecoder(String path)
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
        else if (value instanceof Number) {
            // Any Number is narrowed to float, so precision can drop: the long 16777217 becomes
            // 16777216. REAL values are stored as the float's int bits inside a long.
            RealType.REAL.writeLong(output, Float.floatToRawIntBits(((Number) value).floatValue()));
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a numeric value for field '%s' of type REAL: %s", path, value));
        }
    }
}
