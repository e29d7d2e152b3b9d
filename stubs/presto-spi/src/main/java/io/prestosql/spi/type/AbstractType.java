// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.airlift.slice.Slice;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.block.BlockBuilderStatus;
import io.prestosql.spi.block.ListBlock;
import io.prestosql.spi.connector.ConnectorSession;

public abstract class AbstractType
        implements Type
{
    private final TypeSignature signature;

    protected AbstractType(TypeSignature signature)
    {
        this.signature = signature;
    }

    @Override
    public TypeSignature getTypeSignature()
    {
        return signature;
    }

    @Override
    public String getDisplayName()
    {
        return signature.toString();
    }

    @Override
    public BlockBuilder createBlockBuilder(BlockBuilderStatus blockBuilderStatus, int expectedEntries)
    {
        // Both arguments are ignored; in the engine's AbstractType this method is abstract and
        // each type builds its own block builder.
        return new ListBlock();
    }

    @Override
    public boolean getBoolean(Block block, int position)
    {
        // Every type gets these boxed-object readers and the writers below, where the engine's
        // AbstractType throws UnsupportedOperationException unless the type overrides them.
        return block.getObject(position, Boolean.class);
    }

    @Override
    public long getLong(Block block, int position)
    {
        return block.getObject(position, Long.class);
    }

    @Override
    public double getDouble(Block block, int position)
    {
        return block.getObject(position, Double.class);
    }

    @Override
    public Slice getSlice(Block block, int position)
    {
        return block.getObject(position, Slice.class);
    }

    @Override
    public void writeBoolean(BlockBuilder blockBuilder, boolean value)
    {
        blockBuilder.writeObject(value);
    }

    @Override
    public void writeLong(BlockBuilder blockBuilder, long value)
    {
        blockBuilder.writeObject(value);
    }

    @Override
    public void writeDouble(BlockBuilder blockBuilder, double value)
    {
        blockBuilder.writeObject(value);
    }

    @Override
    public void writeSlice(BlockBuilder blockBuilder, Slice value)
    {
        blockBuilder.writeObject(value);
    }

    @Override
    public Object getObjectValue(ConnectorSession session, Block block, int position)
    {
        return block.isNull(position) ? null : block.getObject(position, Object.class);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Type && signature.equals(((Type) o).getTypeSignature());
    }

    @Override
    public int hashCode()
    {
        return signature.hashCode();
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}
