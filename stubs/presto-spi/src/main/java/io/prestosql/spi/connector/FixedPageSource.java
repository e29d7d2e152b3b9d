// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import io.prestosql.spi.Page;

import java.util.Iterator;

public class FixedPageSource
        implements ConnectorPageSource
{
    private final Iterator<Page> pages;

    public FixedPageSource(Iterable<Page> pages)
    {
        this.pages = pages.iterator();
    }

    @Override
    public long getCompletedBytes()
    {
        return 0;
    }

    @Override
    public long getReadTimeNanos()
    {
        return 0;
    }

    @Override
    public boolean isFinished()
    {
        return !pages.hasNext();
    }

    @Override
    public Page getNextPage()
    {
        return pages.hasNext() ? pages.next() : null;
    }

    @Override
    public long getSystemMemoryUsage()
    {
        return 0;
    }

    @Override
    public void close()
    {
    }
}
