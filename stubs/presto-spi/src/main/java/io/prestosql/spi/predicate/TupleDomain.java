// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.predicate;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * A map of column domains that all hold at once; empty when no row can match (none), no entry for a column that may take any value.
 */
public final class TupleDomain<T>
{
    private final Optional<Map<T, Domain>> domains;

    private TupleDomain(Optional<Map<T, Domain>> domains)
    {
        this.domains = domains;
    }

    public static <T> TupleDomain<T> withColumnDomains(Map<T, Domain> domains)
    {
        if (domains.values().stream().anyMatch(Domain::isNone)) {
            return none();
        }
        Map<T, Domain> result = new HashMap<>(domains);
        result.values().removeIf(Domain::isAll);
        return new TupleDomain<>(Optional.of(Map.copyOf(result)));
    }

    public static <T> TupleDomain<T> all()
    {
        return new TupleDomain<>(Optional.of(Map.of()));
    }

    public static <T> TupleDomain<T> none()
    {
        return new TupleDomain<>(Optional.empty());
    }

    public Optional<Map<T, Domain>> getDomains()
    {
        return domains;
    }

    public boolean isAll()
    {
        return domains.isPresent() && domains.get().isEmpty();
    }

    public boolean isNone()
    {
        return domains.isEmpty();
    }

    public TupleDomain<T> intersect(TupleDomain<T> other)
    {
        if (isNone() || other.isNone()) {
            return none();
        }
        Map<T, Domain> result = new HashMap<>(domains.get());
        other.domains.get().forEach((column, domain) -> result.merge(column, domain, Domain::intersect));
        return withColumnDomains(result);
    }

    public <U> TupleDomain<U> transform(Function<T, U> function)
    {
        if (isNone()) {
            return none();
        }
        Map<U, Domain> result = new HashMap<>();
        // A later column mapped to the same key silently replaces an earlier one, and a null key
        // makes Map.copyOf throw; the engine's TupleDomain skips null keys and throws on
        // duplicates.
        domains.get().forEach((column, domain) -> result.put(function.apply(column), domain));
        return new TupleDomain<>(Optional.of(Map.copyOf(result)));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TupleDomain && domains.equals(((TupleDomain<?>) o).domains);
    }

    @Override
    public int hashCode()
    {
        return domains.hashCode();
    }

    @Override
    public String toString()
    {
        return domains.map(Object::toString).orElse("NONE");
    }
}
