// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.block;

public interface BlockBuilder
        extends Block
{
    BlockBuilder writeObject(Object value);

    BlockBuilder appendNull();

    /**
     * Starts a nested entry (an array or a row); {@link #closeEntry()} appends it as one value.
     */
    BlockBuilder beginBlockEntry();

    BlockBuilder closeEntry();

    Block build();

    BlockBuilder newBlockBuilderLike(BlockBuilderStatus blockBuilderStatus);
}
