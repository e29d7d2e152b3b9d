// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.connector;

public class LimitApplicationResult<T>
{
    private final T handle;
    private final boolean limitGuaranteed;

    /**
     * A null handle is accepted here; the SPI throws.
     */
    public LimitApplicationResult(T handle, boolean limitGuaranteed)
    {
        this.handle = handle;
        this.limitGuaranteed = limitGuaranteed;
    }

    public T getHandle()
    {
        return handle;
    }

    public boolean isLimitGuaranteed()
    {
        return limitGuaranteed;
    }
}
