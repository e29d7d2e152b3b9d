/*
 * Empty marker interface shared by the coordinator and service registries.
 */
package com.huawei.hetu.highavailability;

public interface Registry
{
}
