// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.predicate;

import io.prestosql.spi.type.Type;

import java.util.Objects;
import java.util.Optional;

/**
 * A range of values of a type; an empty low or high is unbounded. Values are compared as Comparables.
 */
public final class Range
{
    private final Type type;
    private final Optional<Object> low;
    private final boolean lowInclusive;
    private final Optional<Object> high;
    private final boolean highInclusive;

    public Range(Type type, Optional<Object> low, boolean lowInclusive, Optional<Object> high, boolean highInclusive)
    {
        this.type = type;
        this.low = low;
        // Unlike the engine's Range, a low bound above the high bound is not rejected here.
        this.lowInclusive = low.isPresent() && lowInclusive;
        this.high = high;
        this.highInclusive = high.isPresent() && highInclusive;
    }

    public static Range all(Type type)
    {
        return new Range(type, Optional.empty(), false, Optional.empty(), false);
    }

    public static Range equal(Type type, Object value)
    {
        return new Range(type, Optional.of(value), true, Optional.of(value), true);
    }

    public static Range range(Type type, Object low, boolean lowInclusive, Object high, boolean highInclusive)
    {
        return new Range(type, Optional.ofNullable(low), lowInclusive, Optional.ofNullable(high), highInclusive);
    }

    public Type getType()
    {
        return type;
    }

    public Optional<Object> getLow()
    {
        return low;
    }

    public boolean isLowInclusive()
    {
        return lowInclusive;
    }

    public Optional<Object> getHigh()
    {
        return high;
    }

    public boolean isHighInclusive()
    {
        return highInclusive;
    }

    public boolean isAll()
    {
        return low.isEmpty() && high.isEmpty();
    }

    public boolean isSingleValue()
    {
        return lowInclusive && highInclusive && compare(low.get(), high.get()) == 0;
    }

    public Object getSingleValue()
    {
        // Returns the low bound without first checking isSingleValue; the engine's Range throws
        // IllegalStateException when the range is not a single value.
        return low.get();
    }

    /**
     * The overlap of the two ranges, or empty when they do not overlap.
     */
    public Optional<Range> intersect(Range other)
    {
        boolean thisLow = low.isPresent() && (other.low.isEmpty() || compare(low.get(), other.low.get()) > 0 || (compare(low.get(), other.low.get()) == 0 && !lowInclusive));
        Range lowSide = thisLow ? this : other;
        boolean thisHigh = high.isPresent() && (other.high.isEmpty() || compare(high.get(), other.high.get()) < 0 || (compare(high.get(), other.high.get()) == 0 && !highInclusive));
        Range highSide = thisHigh ? this : other;
        if (lowSide.low.isPresent() && highSide.high.isPresent()) {
            int order = compare(lowSide.low.get(), highSide.high.get());
            if (order > 0 || (order == 0 && !(lowSide.lowInclusive && highSide.highInclusive))) {
                return Optional.empty();
            }
        }
        return Optional.of(new Range(type, lowSide.low, lowSide.lowInclusive, highSide.high, highSide.highInclusive));
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object left, Object right)
    {
        // Values are compared with their own compareTo rather than through the column type as in
        // the engine, so a value that is not Comparable throws ClassCastException.
        return ((Comparable<Object>) left).compareTo(right);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Range)) {
            return false;
        }
        Range that = (Range) o;
        return low.equals(that.low) && high.equals(that.high) && lowInclusive == that.lowInclusive && highInclusive == that.highInclusive;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(low, high, lowInclusive, highInclusive);
    }

    @Override
    public String toString()
    {
        return (lowInclusive ? "[" : "(") + low.orElse("<min>") + ", " + high.orElse("<max>") + (highInclusive ? "]" : ")");
    }
}
