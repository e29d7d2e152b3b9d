package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.SmallintType;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class SmallintDecoder
        implements Decoder
{
    private final String path;

    public SmallintDecoder(String path)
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
        if (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE) {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Value out of range for field '%s' of type SMALLINT: %s", path, value));
        }
        SmallintType.SMALLINT.writeLong(output, longValue);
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
        throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a numeric value for field '%s' of type SMALLINT: %s [%s]", path, value, value.getClass().getSimpleName()));
    }
}
