/*
 * Abstract Decoder base whose constructor only checks that path is non-null, throwing
 * NullPointerException otherwise.
 */
package io.prestosql.elasticsearch.decoders;

import java.util.Objects;

public abstract class VarcharDecoder
        implements Decoder
{
    protected VarcharDecoder(String path)
    {
        Objects.requireNonNull(path, "path is null");
    }
}
