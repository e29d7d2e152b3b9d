// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;

import java.util.ArrayList;
import java.util.List;

public class ArrayType
        extends AbstractType
{
    private final Type elementType;

    public ArrayType(Type elementType)
    {
        super(new TypeSignature("array(" + elementType.getTypeSignature() + ")"));
        this.elementType = elementType;
    }

    public Type getElementType()
    {
        return elementType;
    }

    @Override
    public Object getObjectValue(ConnectorSession session, Block block, int position)
    {
        if (block.isNull(position)) {
            return null;
        }
        Block array = block.getObject(position, Block.class);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < array.getPositionCount(); i++) {
            values.add(elementType.getObjectValue(session, array, i));
        }
        return values;
    }
}
