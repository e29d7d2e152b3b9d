// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;

import java.util.HexFormat;

public final class VarbinaryType
        extends AbstractType
{
    public static final VarbinaryType VARBINARY = new VarbinaryType();

    private VarbinaryType()
    {
        super(new TypeSignature("varbinary"));
    }

    @Override
    public Object getObjectValue(ConnectorSession session, Block block, int position)
    {
        return block.isNull(position) ? null : HexFormat.of().formatHex(getSlice(block, position).getBytes());
    }
}
