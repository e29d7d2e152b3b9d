/*
 * Base for timestamp decoders; its constructor only checks that the session and path are not null,
 * and subclasses supply decode.
 */
package io.prestosql.elasticsearch.decoders;

import io.prestosql.spi.connector.ConnectorSession;

import java.util.Objects;

public abstract class TimestampDecoder
        implements Decoder
{
    protected TimestampDecoder(ConnectorSession session, String path)
    {
        Objects.requireNonNull(session, "session is null");
        Objects.requireNonNull(path, "path is null");
    }
}
