// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.block;

import io.airlift.slice.Slice;

public interface Block
{
    int getPositionCount();

    long getSizeInBytes();

    boolean isNull(int position);

    <T> T getObject(int position, Class<T> clazz);

    default int getSliceLength(int position)
    {
        return getObject(position, Slice.class).length();
    }

    default Slice getSlice(int position, int offset, int length)
    {
        return getObject(position, Slice.class).slice(offset, length);
    }
}
