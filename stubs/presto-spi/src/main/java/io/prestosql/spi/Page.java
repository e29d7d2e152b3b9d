// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi;

import io.prestosql.spi.block.Block;

public class Page
{
    private final Block[] blocks;
    private final int positionCount;

    public Page(Block... blocks)
    {
        this(blocks.length == 0 ? 0 : blocks[0].getPositionCount(), blocks);
    }

    public Page(int positionCount, Block... blocks)
    {
        this.blocks = blocks;
        this.positionCount = positionCount;
    }

    public int getPositionCount()
    {
        return positionCount;
    }

    public int getChannelCount()
    {
        return blocks.length;
    }

    public Block getBlock(int channel)
    {
        return blocks[channel];
    }
}
