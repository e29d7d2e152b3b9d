// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.block;

import io.airlift.slice.Slice;

import java.util.ArrayList;
import java.util.List;

/**
 * One list-backed block for all types: each position holds the value's object (a Long, Double, Boolean,
 * Slice, or a nested Block for arrays and rows), or null.
 */
public class ListBlock
        implements BlockBuilder
{
    private final List<Object> values = new ArrayList<>();
    private ListBlock entry;
    private long sizeInBytes;

    @Override
    public int getPositionCount()
    {
        return values.size();
    }

    @Override
    public long getSizeInBytes()
    {
        return sizeInBytes;
    }

    @Override
    public boolean isNull(int position)
    {
        return values.get(position) == null;
    }

    @Override
    public <T> T getObject(int position, Class<T> clazz)
    {
        return clazz.cast(values.get(position));
    }

    @Override
    public BlockBuilder writeObject(Object value)
    {
        values.add(value);
        sizeInBytes += value instanceof Slice ? ((Slice) value).length() : value instanceof Block ? ((Block) value).getSizeInBytes() : Long.BYTES;
        return this;
    }

    @Override
    public BlockBuilder appendNull()
    {
        values.add(null);
        sizeInBytes++;
        return this;
    }

    @Override
    public BlockBuilder beginBlockEntry()
    {
        entry = new ListBlock();
        return entry;
    }

    @Override
    public BlockBuilder closeEntry()
    {
        writeObject(entry);
        entry = null;
        return this;
    }

    @Override
    public Block build()
    {
        return this;
    }

    @Override
    public BlockBuilder newBlockBuilderLike(BlockBuilderStatus blockBuilderStatus)
    {
        return new ListBlock();
    }
}
