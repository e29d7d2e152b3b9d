// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi;

public enum StandardErrorCode
        implements ErrorCodeSupplier
{
    NOT_SUPPORTED,
    TYPE_MISMATCH;

    @Override
    public ErrorCode toErrorCode()
    {
        return new ErrorCode(ordinal(), name());
    }
}
