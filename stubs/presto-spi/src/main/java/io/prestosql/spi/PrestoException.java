// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi;

public class PrestoException
        extends RuntimeException
{
    private final ErrorCode errorCode;

    public PrestoException(ErrorCodeSupplier errorCode, String message)
    {
        this(errorCode, message, null);
    }

    public PrestoException(ErrorCodeSupplier errorCode, Throwable cause)
    {
        this(errorCode, cause == null ? null : cause.getMessage(), cause);
    }

    public PrestoException(ErrorCodeSupplier errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode.toErrorCode();
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
