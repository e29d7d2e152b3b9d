// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.sql.expression;

public class Selection
{
    private final String expression;
    private final String alias;

    public Selection(String expression, String alias)
    {
        this.expression = expression;
        this.alias = alias;
    }

    public Selection(String expression)
    {
        this(expression, expression);
    }

    public String getExpression()
    {
        return expression;
    }

    public String getAlias()
    {
        return alias;
    }
}
