/*
 * Evaluates a boolean comparison between a left expression and either a single right expression
 * or, for IN and NOT_IN, a list of candidate expressions. Each constructor sets one of right or
 * values and leaves the other null. The actual comparison is delegated to the comparer supplied by
 * the evaluation context, so coercion and ordering rules live there.
 */
package DaldaBex;

import java.util.List;

final class ComparisonCondition extends BooleanExpression
{
    private final Expression left;
    private final Expression right;
    /**
     * Candidate list used only by the IN and NOT_IN forms; null when built with a single right
     * operand.
     */
    private final List<Expression> values;
    private final ComparisonOperator operator;

    public ComparisonCondition(Expression left, ComparisonOperator operator, Expression right)
    {
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.values = null;
    }

    public ComparisonCondition(Expression left, ComparisonOperator operator, List<Expression> values)
    {
        this.left = left;
        this.operator = operator;
        this.right = null;
        this.values = values;
    }

    @Override
    public Object evaluate(final EvaluationContext ctx, final InputRow in) throws Exception
    {
        Object leftResult = this.left.evaluate(ctx, in);
        
        // IN returns true at the first candidate the comparer finds EQUAL to the left value, so
        // later candidates are never evaluated; for example, left 3 against [1, 3, 5] stops after
        // the second.
        if(this.operator == ComparisonOperator.IN)
        {
            for(int i=0; i<this.values.size(); i++)
            {
                if(ctx.getComparer().compare(leftResult, this.values.get(i).evaluate(ctx, in), ComparisonOperator.EQUAL))
                {
                    return true;
                }                
            }
            
            return false;
        }
        else if(this.operator == ComparisonOperator.NOT_IN)
        {
            for(int i=0; i<this.values.size(); i++)
            {
                if(ctx.getComparer().compare(leftResult, this.values.get(i).evaluate(ctx, in), ComparisonOperator.EQUAL))
                {
                    return false;
                }                
            }
            
            return true;
        }
        
        // All other operators compare against the single right operand, and the operator itself is
        // passed through to the comparer.
        Object rightResult = this.right.evaluate(ctx, in);
        return ctx.getComparer().compare(leftResult, rightResult, this.operator);
    }

    /**
     * The result type is fixed and does not depend on the operand types.
     */
    @Override
    public ValueType getType(final EvaluationContext ctx) throws Exception
    {
        return ValueType.BOOLEAN;
    }
    
    @Override
    public boolean isValid() throws Exception
    {
        if(!this.left.isValid())
        {
            return false;
        }
        
        // right and values are each checked only when present, because the constructor used
        // decides which one is null.
        if((this.right != null) && (!this.right.isValid()))
        {
            return false;
        }
        
        if(this.values != null)
        {
            for(int i=0; i<this.values.size(); i++)
            {
                if(!this.values.get(i).isValid())
                {
                    return false;
                }                
            }
        }
        
        return true;        
    }
}
