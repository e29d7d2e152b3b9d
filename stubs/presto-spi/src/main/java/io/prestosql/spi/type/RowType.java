// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.type;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.connector.ConnectorSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class RowType
        extends AbstractType
{
    private final List<Field> fields;

    private RowType(List<Field> fields)
    {
        super(new TypeSignature(fields.stream()
                .map(field -> field.getName().map(name -> name + " ").orElse("") + field.getType().getTypeSignature())
                .collect(Collectors.joining(", ", "row(", ")"))));
        this.fields = List.copyOf(fields);
    }

    public static Field field(String name, Type type)
    {
        return new Field(Optional.of(name), type);
    }

    public static RowType from(List<Field> fields)
    {
        return new RowType(fields);
    }

    public List<Field> getFields()
    {
        return fields;
    }

    @Override
    public Object getObjectValue(ConnectorSession session, Block block, int position)
    {
        if (block.isNull(position)) {
            return null;
        }
        Block row = block.getObject(position, Block.class);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            values.add(fields.get(i).getType().getObjectValue(session, row, i));
        }
        return values;
    }

    public static class Field
    {
        private final Optional<String> name;
        private final Type type;

        public Field(Optional<String> name, Type type)
        {
            this.name = name;
            this.type = type;
        }

        public Optional<String> getName()
        {
            return name;
        }

        public Type getType()
        {
            return type;
        }
    }
}
