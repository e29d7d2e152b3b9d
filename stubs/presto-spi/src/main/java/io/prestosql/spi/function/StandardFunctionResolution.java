// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.function;

public interface StandardFunctionResolution
{
    boolean isComparisonFunction(FunctionHandle functionHandle);
}
