// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

import java.util.ArrayList;
import java.util.List;

public class FixedSplitSource
        implements ConnectorSplitSource
{
    private final List<ConnectorSplit> splits;
    private int offset;

    public FixedSplitSource(Iterable<? extends ConnectorSplit> splits)
    {
        this.splits = new ArrayList<>();
        splits.forEach(this.splits::add);
    }

    @Override
    public List<ConnectorSplit> getNextBatch(int maxSize)
    {
        List<ConnectorSplit> batch = splits.subList(offset, Math.min(splits.size(), offset + maxSize));
        offset += batch.size();
        return List.copyOf(batch);
    }

    @Override
    public boolean isFinished()
    {
        return offset >= splits.size();
    }
}
