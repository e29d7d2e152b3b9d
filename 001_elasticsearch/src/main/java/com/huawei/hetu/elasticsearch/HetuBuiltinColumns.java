/*
 * Defines the fixed metadata columns, each with a name and an engine type. Exposes them as hidden
 * column metadata, as column handles, and as a name set that tells them apart from document
 * fields.
 */
package com.huawei.hetu.elasticsearch;

import com.google.common.collect.ImmutableSet;

import io.prestosql.elasticsearch.ElasticsearchColumnHandle;
import io.prestosql.spi.connector.ColumnMetadata;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.util.Arrays;
import java.util.Set;

/**
 * The hidden columns that every table has: the document's id, its source and its score.
 */
public enum HetuBuiltinColumns
{
    ID("_id", VarcharType.VARCHAR),
    SOURCE("_source", VarcharType.VARCHAR),
    SCORE("_score", RealType.REAL);

    /**
     * Built once from values(); the page source uses it to keep these names out of the source
     * fields it asks Elasticsearch for.
     */
    public static final Set<String> NAMES = Arrays.stream(values())
            .map(HetuBuiltinColumns::getName)
            .collect(ImmutableSet.toImmutableSet());

    private final String name;
    private final Type type;

    HetuBuiltinColumns(String name, Type type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public ColumnMetadata getMetadata()
    {
        // Hidden, so SELECT * leaves the column out unless it is named.
        return ColumnMetadata.builder()
                .setName(name)
                .setType(type)
                .setHidden(true)
                .build();
    }

    public ElasticsearchColumnHandle getColumnHandle()
    {
        return new ElasticsearchColumnHandle(name, type, false);
    }
}
