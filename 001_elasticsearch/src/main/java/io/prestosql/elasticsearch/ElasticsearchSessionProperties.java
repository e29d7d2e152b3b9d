/*
 * Offers the connector's session properties, which are an empty immutable list, so no session
 * property is defined.
 */
package io.prestosql.elasticsearch;

import com.google.common.collect.ImmutableList;

import io.prestosql.spi.session.PropertyMetadata;

import java.util.List;

public final class ElasticsearchSessionProperties
{
    private final List<PropertyMetadata<?>> sessionProperties = ImmutableList.of();

    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return sessionProperties;
    }
}
