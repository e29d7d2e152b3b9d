// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The engine's own type registry, which it hands to a connector: the SPI's types and the engine's ipaddress type
 * (16 bytes, IPv4 mapped into IPv6).
 */
public class EngineTypeManager
        implements TypeManager
{
    public static final Type IPADDRESS = new AbstractType(new TypeSignature("ipaddress"))
    {
        @Override
        public Object getObjectValue(ConnectorSession session, Block block, int position)
        {
            try {
                return block.isNull(position) ? null : InetAddress.getByAddress(getSlice(block, position).getBytes()).getHostAddress();
            }
            catch (UnknownHostException e) {
                throw new IllegalArgumentException(e);
            }
        }
    };

    /**
     * Unlisted signatures, array and row included, give null here; the engine builds those.
     */
    private final Map<TypeSignature, Type> types = List.of(BigintType.BIGINT, BooleanType.BOOLEAN, DoubleType.DOUBLE, IntegerType.INTEGER, RealType.REAL,
            SmallintType.SMALLINT, TinyintType.TINYINT, TimestampType.TIMESTAMP, VarcharType.VARCHAR, VarbinaryType.VARBINARY, IPADDRESS)
            .stream()
            .collect(Collectors.toMap(Type::getTypeSignature, Function.identity()));

    @Override
    public Type getType(TypeSignature signature)
    {
        return types.get(signature);
    }
}
