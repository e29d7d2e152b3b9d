package io.prestosql.elasticsearch;

import io.prestosql.spi.ErrorCode;
import io.prestosql.spi.ErrorCodeSupplier;

public enum ElasticsearchErrorCode
        implements ErrorCodeSupplier
{
    ELASTICSEARCH_CONNECTION_ERROR(0),
    ELASTICSEARCH_INVALID_RESPONSE(1),
    ELASTICSEARCH_QUERY_FAILURE(2),
    ELASTICSEARCH_INDEX_CANT_BE_DROPPED(3),
    ELASTICSEARCH_RECORDS_NOT_DELETED(4),
    ELASTICSEARCH_AGGREGATION_NOT_SUPPORT(5),
    ELASTICSEARCH_QUERY_GENERATOR_FAILURE(6);

    private final ErrorCode errorCode;

    ElasticsearchErrorCode(int code)
    {
        errorCode = new ErrorCode(code + 0x0503_0000, name());
    }

    @Override
    public ErrorCode toErrorCode()
    {
        return errorCode;
    }
}
