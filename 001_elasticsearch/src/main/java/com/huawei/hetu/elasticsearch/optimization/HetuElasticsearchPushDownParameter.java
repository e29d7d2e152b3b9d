/*
 * Immutable pairing of a push-down module and a standard function resolution, so both travel as
 * one value. Each is set once in the constructor and returned unchanged by its getter.
 */
package com.huawei.hetu.elasticsearch.optimization;

import io.prestosql.spi.function.StandardFunctionResolution;

public class HetuElasticsearchPushDownParameter
{
    private final HetuElasticsearchPushDownModule pushDownModule;
    private final StandardFunctionResolution functionResolution;

    /**
     * Neither argument is checked, so a null is stored and later handed back as is.
     */
    public HetuElasticsearchPushDownParameter(
            HetuElasticsearchPushDownModule pushDownModule,
            StandardFunctionResolution functionResolution)
    {
        this.pushDownModule = pushDownModule;
        this.functionResolution = functionResolution;
    }

    public HetuElasticsearchPushDownModule getPushDownModuleParameter()
    {
        return pushDownModule;
    }

    public StandardFunctionResolution getFunctionResolution()
    {
        return functionResolution;
    }
}
