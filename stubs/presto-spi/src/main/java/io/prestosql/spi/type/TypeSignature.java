// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import java.util.List;
import java.util.stream.Collectors;

public class TypeSignature
{
    private final String base;
    private final List<Object> parameters;

    public TypeSignature(String base)
    {
        this(base, List.of());
    }

    public TypeSignature(String base, List<Object> parameters)
    {
        this.base = base;
        this.parameters = List.copyOf(parameters);
    }

    public static TypeSignature parseTypeSignature(String signature)
    {
        // The whole text becomes the base with no parameters, where the engine splits out a base
        // and parameters.
        return new TypeSignature(signature);
    }

    public String getBase()
    {
        return base;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TypeSignature && toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return parameters.isEmpty() ? base : base + parameters.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }
}
