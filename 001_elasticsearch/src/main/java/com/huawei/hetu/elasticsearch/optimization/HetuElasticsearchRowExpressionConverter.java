/*
 * Translates a filter expression tree into an Elasticsearch bool query by visiting one node at a
 * time. Variable references become field names and constants become plain values, so a comparison
 * call can build a term or range query from its two sides. The shared context records whether a
 * default function or a non-default function was met. Any shape it cannot translate ends in a
 * NOT_SUPPORTED PrestoException, never a partial query.
 */
package com.huawei.hetu.elasticsearch.optimization;

import com.huawei.hetu.elasticsearch.ElasticsearchFunctionUtil;

import io.airlift.slice.Slice;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.function.StandardFunctionResolution;
import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.ConstantExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.RowExpressionVisitor;
import io.prestosql.spi.relation.VariableReferenceExpression;

import java.util.Objects;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class HetuElasticsearchRowExpressionConverter
        implements RowExpressionVisitor<Object, HetuElasticsearchConverterContext>
{
    private final StandardFunctionResolution functionResolution;

    public HetuElasticsearchRowExpressionConverter(StandardFunctionResolution functionResolution)
    {
        this.functionResolution = Objects.requireNonNull(functionResolution, "functionResolution is null");
    }

    @Override
    public Object visitVariableReference(VariableReferenceExpression reference, HetuElasticsearchConverterContext context)
    {
        // The column name is used as the Elasticsearch field path unchanged.
        return reference.getName();
    }

    @Override
    public Object visitConstant(ConstantExpression literal, HetuElasticsearchConverterContext context)
    {
        Object value = literal.getValue();
        // A VARCHAR constant arrives as a Slice; converting it to a Java string lets the query
        // builders compare it as text.
        return value instanceof Slice ? ((Slice) value).toStringUtf8() : value;
    }

    @Override
    public Object visitCall(CallExpression call, HetuElasticsearchConverterContext context)
    {
        // The flag is set before throwing, so a caller that catches the exception can still tell a
        // non-default function caused it.
        if (!ElasticsearchFunctionUtil.isDefaultFunction(call)) {
            context.setRemoteUdfVisited(true);
            throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Elasticsearch pushdown does not support the function " + call.getDisplayName());
        }
        context.setDefaultFunctionVisited(true);
        if (functionResolution.isComparisonFunction(call.getFunctionHandle()) && call.getArguments().size() == 2) {
            RowExpression left = call.getArguments().get(0);
            RowExpression right = call.getArguments().get(1);
            // Only "column op non-null constant" is accepted; "10 < price" or "price = NULL" fall
            // through to the exception.
            if (left instanceof VariableReferenceExpression && right instanceof ConstantExpression && ((ConstantExpression) right).getValue() != null) {
                // The cast holds because visitVariableReference returns the name string.
                String field = (String) left.accept(this, context);
                Object value = right.accept(this, context);
                BoolQueryBuilder query = new BoolQueryBuilder();
                switch (call.getDisplayName()) {
                    case "=":
                        return query.filter(QueryBuilders.termQuery(field, value));
                    case "<>":
                        // Example: city <> 'c2' becomes filter exists(city) plus must_not
                        // term(city, c2), so documents without a city are left out, as SQL drops
                        // NULL rows.
                        return query.filter(QueryBuilders.existsQuery(field)).mustNot(QueryBuilders.termQuery(field, value));
                    case "<":
                        return query.filter(QueryBuilders.rangeQuery(field).lt(value));
                    case "<=":
                        return query.filter(QueryBuilders.rangeQuery(field).lte(value));
                    case ">":
                        return query.filter(QueryBuilders.rangeQuery(field).gt(value));
                    case ">=":
                        return query.filter(QueryBuilders.rangeQuery(field).gte(value));
                    default:
                        break;
                }
            }
        }
        // Reached for non-comparison calls, other arities, other operand shapes and any operator
        // name not in the switch.
        throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Elasticsearch pushdown does not support the expression " + call.getDisplayName());
    }
}
