// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.decoder;

import com.google.inject.Binder;
import com.google.inject.Module;

public class DecoderModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
    }
}
