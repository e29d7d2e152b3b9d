/*
 * Writes one search-hit field into an INTEGER block from the getter's value. Null becomes a null
 * entry. A Number is accepted only when its longValue fits in a 32-bit int; anything else fails
 * with TYPE_MISMATCH naming the path.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.IntegerType;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;

public class IntegerDecoder
        implements Decoder
{
    private final String path;

    public IntegerDecoder(String path)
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
        else if (value instanceof Number && ((Number) value).longValue() >= Integer.MIN_VALUE && ((Number) value).longValue() <= Integer.MAX_VALUE) {
            IntegerType.INTEGER.writeLong(output, ((Number) value).longValue());
        }
        else {
            throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a numeric value for field '%s' of type INTEGER: %s", path, value));
        }
    }
}
