// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

public interface TypeManager
{
    Type getType(TypeSignature signature);
}
