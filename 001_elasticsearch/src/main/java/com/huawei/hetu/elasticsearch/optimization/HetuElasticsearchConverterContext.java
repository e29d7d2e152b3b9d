/*
 * Plain mutable holder for two boolean flags that start false and change only through their
 * setters; nothing here resets them.
 */
package com.huawei.hetu.elasticsearch.optimization;

public class HetuElasticsearchConverterContext
{
    /**
     * Stays false until setRemoteUdfVisited is called.
     */
    private boolean remoteUdfVisited;
    private boolean defaultFunctionVisited;

    public boolean isRemoteUdfVisited()
    {
        return remoteUdfVisited;
    }

    public void setRemoteUdfVisited(boolean visited)
    {
        this.remoteUdfVisited = visited;
    }

    public boolean isDefaultFunctionVisited()
    {
        return defaultFunctionVisited;
    }

    public void setDefaultFunctionVisited(boolean defaultFunctionVisited)
    {
        this.defaultFunctionVisited = defaultFunctionVisited;
    }
}
