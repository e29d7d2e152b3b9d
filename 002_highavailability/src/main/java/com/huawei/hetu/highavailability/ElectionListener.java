/*
 * Callback told whether this node holds leadership after a change.
 */
package com.huawei.hetu.highavailability;

public interface ElectionListener
{
    void roleChange(boolean leader);
}
