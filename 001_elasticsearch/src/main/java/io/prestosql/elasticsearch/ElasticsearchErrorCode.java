/*
 * Defines the connector's error codes. Each wraps an ErrorCode whose number is the given code plus
 * a fixed base and whose name is the constant's name.
 */
package io.prestosql.elasticsearch;

import io.prestosql.spi.ErrorCode;
import io.prestosql.spi.ErrorCodeSupplier;

public enum ElasticsearchErrorCode
        implements ErrorCodeSupplier
{
    ELASTICSEARCH_CONNECTION_ERROR(0),
    ELASTICSEARCH_QUERY_FAILURE(1),
    ELASTICSEARCH_INDEX_CANT_BE_DROPPED(2),
    ELASTICSEARCH_RECORDS_NOT_DELETED(3),
    ELASTICSEARCH_AGGREGATION_NOT_SUPPORT(4),
    ELASTICSEARCH_QUERY_GENERATOR_FAILURE(5);

    private final ErrorCode errorCode;

    ElasticsearchErrorCode(int code)
    {
        // For example, ELASTICSEARCH_QUERY_FAILURE(1) gets 0x0503_0001.
        errorCode = new ErrorCode(code + 0x0503_0000, name());
    }

    @Override
    public ErrorCode toErrorCode()
    {
        return errorCode;
    }
}
