// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

public final class BooleanType
        extends AbstractType
{
    public static final BooleanType BOOLEAN = new BooleanType();

    private BooleanType()
    {
        super(new TypeSignature("boolean"));
    }
}
