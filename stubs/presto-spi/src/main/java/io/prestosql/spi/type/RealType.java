// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;

/**
 * A float, held as the int bits of the value in a long.
 */
public final class RealType
        extends AbstractType
{
    public static final RealType REAL = new RealType();

    private RealType()
    {
        super(new TypeSignature("real"));
    }

    @Override
    public Object getObjectValue(ConnectorSession session, Block block, int position)
    {
        return block.isNull(position) ? null : Float.intBitsToFloat((int) getLong(block, position));
    }
}
