/*
 * Decides whether a call expression uses a built-in function by checking that its function
 * handle's namespace equals the default catalog schema namespace.
 */
package com.huawei.hetu.elasticsearch;

import io.prestosql.spi.connector.CatalogSchemaName;
import io.prestosql.spi.relation.CallExpression;

public class ElasticsearchFunctionUtil
{
    private ElasticsearchFunctionUtil()
    {
    }

    public static boolean isDefaultFunction(CallExpression callExpression)
    {
        CatalogSchemaName catalogSchemaName = callExpression.getFunctionHandle().getFunctionNamespace();
        return CatalogSchemaName.DEFAULT_NAMESPACE.equals(catalogSchemaName);
    }
}
