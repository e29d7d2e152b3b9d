// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.plan;

import io.prestosql.spi.relation.RowExpression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Assignments
{
    private final Map<Symbol, RowExpression> assignments;

    public Assignments(Map<Symbol, RowExpression> assignments)
    {
        this.assignments = Collections.unmodifiableMap(new LinkedHashMap<>(assignments));
    }

    public Map<Symbol, RowExpression> getMap()
    {
        return assignments;
    }
}
