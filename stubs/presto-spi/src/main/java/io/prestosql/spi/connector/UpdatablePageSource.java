// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.airlift.slice.Slice;
import io.prestosql.spi.block.Block;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface UpdatablePageSource
        extends ConnectorPageSource
{
    void deleteRows(Block rowIds);

    CompletableFuture<Collection<Slice>> finish();
}
