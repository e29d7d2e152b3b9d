package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.TinyintType;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class TinyintDecoder
        implements Decoder
{
    private final String path;

    public TinyintDecoder(String path)
    {
        this.path = Objects.requireNonNull(path, "path is null");
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        Object value = getter.get();
        if (value == null) {
            output.appendNull();
            return;
        }
        long longValue = toLong(value);
        if (longValue < Byte.MIN_VALUE || longValue > Byte.MAX_VALUE) {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Value out of range for field '%s' of type TINYINT: %s", path, value));
        }
        TinyintType.TINYINT.writeLong(output, longValue);
    }

    private long toLong(Object value)
    {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            }
            catch (NumberFormatException e) {
                // not a number: a type mismatch below
            }
        }
        throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a numeric value for field '%s' of type TINYINT: %s [%s]", path, value, value.getClass().getSimpleName()));
    }
}
