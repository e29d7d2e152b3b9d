// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;

public final class VarcharType
        extends AbstractType
{
    public static final VarcharType VARCHAR = new VarcharType();

    private VarcharType()
    {
        super(new TypeSignature("varchar"));
    }

    @Override
    public Object getObjectValue(ConnectorSession session, Block block, int position)
    {
        return block.isNull(position) ? null : getSlice(block, position).toStringUtf8();
    }
}
