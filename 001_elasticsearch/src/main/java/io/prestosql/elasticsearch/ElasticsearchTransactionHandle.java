/*
 * A single-constant handle that every transaction of this connector shares.
 */
package io.prestosql.elasticsearch;

import io.prestosql.spi.connector.ConnectorTransactionHandle;

public enum ElasticsearchTransactionHandle
        implements ConnectorTransactionHandle
{
    INSTANCE
}
