package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.DoubleType;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class DoubleDecoder
        implements Decoder
{
    private final String path;

    public DoubleDecoder(String path)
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
        else {
            DoubleType.DOUBLE.writeDouble(output, toDouble(value));
        }
    }

    private double toDouble(Object value)
    {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            }
            catch (NumberFormatException e) {
                // not a number: a type mismatch below
            }
        }
        throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a numeric value for field '%s' of type DOUBLE: %s [%s]", path, value, value.getClass().getSimpleName()));
    }
}
