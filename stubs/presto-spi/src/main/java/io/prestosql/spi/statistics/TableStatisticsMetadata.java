// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.statistics;

import java.util.List;
import java.util.Set;

public class TableStatisticsMetadata
{
    private final Set<TableStatisticType> tableStatistics;

    public TableStatisticsMetadata(Set<String> columnStatistics, Set<TableStatisticType> tableStatistics, List<String> groupingColumns)
    {
        this.tableStatistics = Set.copyOf(tableStatistics);
    }

    public Set<TableStatisticType> getTableStatistics()
    {
        return tableStatistics;
    }
}
