// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.airlift.slice.Slice;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.block.BlockBuilderStatus;
import io.prestosql.spi.connector.ConnectorSession;

public interface Type
{
    TypeSignature getTypeSignature();

    String getDisplayName();

    BlockBuilder createBlockBuilder(BlockBuilderStatus blockBuilderStatus, int expectedEntries);

    boolean getBoolean(Block block, int position);

    long getLong(Block block, int position);

    double getDouble(Block block, int position);

    Slice getSlice(Block block, int position);

    void writeBoolean(BlockBuilder blockBuilder, boolean value);

    void writeLong(BlockBuilder blockBuilder, long value);

    void writeDouble(BlockBuilder blockBuilder, double value);

    void writeSlice(BlockBuilder blockBuilder, Slice value);

    /**
     * The value at the position as a plain Java object, as a client sees it.
     */
    Object getObjectValue(ConnectorSession session, Block block, int position);
}
