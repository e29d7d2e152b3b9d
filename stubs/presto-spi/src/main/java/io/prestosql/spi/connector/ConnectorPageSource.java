// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.Page;

import java.io.Closeable;

public interface ConnectorPageSource
        extends Closeable
{
    long getCompletedBytes();

    long getReadTimeNanos();

    boolean isFinished();

    Page getNextPage();

    long getSystemMemoryUsage();
}
