// Stand-in for the Hetu engine's SPI, which is not served: the plainest form that lets the connector run.
package io.prestosql.spi.sql;

import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.plan.PlanNode;
import io.prestosql.spi.relation.RowExpressionVisitor;
import io.prestosql.spi.type.TypeManager;

import java.util.Optional;

public interface QueryGenerator<R, C>
{
    RowExpressionVisitor<Object, C> getViewConverter();

    Optional<R> generate(ConnectorSession session, PlanNode plan, TypeManager typeManager);
}
