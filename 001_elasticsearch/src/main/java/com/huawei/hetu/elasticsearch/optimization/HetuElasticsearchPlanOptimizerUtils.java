/*
 * Returns a shallow copy of the selections that keeps insertion order; the Selection objects
 * themselves stay shared.
 */
package com.huawei.hetu.elasticsearch.optimization;

import io.prestosql.spi.sql.expression.Selection;

import java.util.LinkedHashMap;

public final class HetuElasticsearchPlanOptimizerUtils
{
    private HetuElasticsearchPlanOptimizerUtils()
    {
    }

    public static LinkedHashMap<String, Selection> getProjectSelections(LinkedHashMap<String, Selection> selections)
    {
        return new LinkedHashMap<>(selections);
    }
}
