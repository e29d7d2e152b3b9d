// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.predicate;

import io.prestosql.spi.type.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The values a column may take: a union of ranges, and whether null is allowed.
 */
public final class Domain
{
    private final Type type;
    private final List<Range> ranges;
    private final boolean nullAllowed;

    private Domain(Type type, List<Range> ranges, boolean nullAllowed)
    {
        this.type = type;
        this.ranges = List.copyOf(ranges);
        this.nullAllowed = nullAllowed;
    }

    public static Domain create(Type type, List<Range> ranges, boolean nullAllowed)
    {
        return new Domain(type, ranges, nullAllowed);
    }

    public static Domain all(Type type)
    {
        return new Domain(type, List.of(Range.all(type)), true);
    }

    public static Domain onlyNull(Type type)
    {
        return new Domain(type, List.of(), true);
    }

    public static Domain notNull(Type type)
    {
        return new Domain(type, List.of(Range.all(type)), false);
    }

    public static Domain singleValue(Type type, Object value)
    {
        return new Domain(type, List.of(Range.equal(type, value)), false);
    }

    public static Domain multipleValues(Type type, List<?> values)
    {
        // An empty list gives a none domain here, where the engine's Domain throws, and duplicate
        // values stay as separate ranges instead of being merged.
        List<Range> ranges = new ArrayList<>();
        values.forEach(value -> ranges.add(Range.equal(type, value)));
        return new Domain(type, ranges, false);
    }

    public Type getType()
    {
        return type;
    }

    public List<Range> getRanges()
    {
        return ranges;
    }

    public boolean isNullAllowed()
    {
        return nullAllowed;
    }

    public boolean isNone()
    {
        return ranges.isEmpty() && !nullAllowed;
    }

    public boolean isAll()
    {
        return nullAllowed && ranges.stream().anyMatch(Range::isAll);
    }

    public boolean isOnlyNull()
    {
        return ranges.isEmpty() && nullAllowed;
    }

    public Domain intersect(Domain other)
    {
        // Ranges are kept in pair order, unsorted and unmerged, and the other domain's type is
        // ignored; since equals compares these lists, two domains holding the same values can
        // compare unequal, unlike the engine's normalized Domain.
        List<Range> result = new ArrayList<>();
        for (Range range : ranges) {
            for (Range otherRange : other.ranges) {
                range.intersect(otherRange).ifPresent(result::add);
            }
        }
        return new Domain(type, result, nullAllowed && other.nullAllowed);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Domain && ranges.equals(((Domain) o).ranges) && nullAllowed == ((Domain) o).nullAllowed;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(ranges, nullAllowed);
    }

    @Override
    public String toString()
    {
        return ranges + (nullAllowed ? " or null" : "");
    }
}
