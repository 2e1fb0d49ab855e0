/*
 * Binary tree of labels: leaves carry a label string, and union and divide build an inner node
 * whose operation string names how its left and right subtrees combine.
 */
package app.layer.config;

public class LabelExpression
{
    private LabelExpression left;
    private LabelExpression right;
    private String label;
    private String operation;

    
    public LabelExpression()
    {
        
    }
    public LabelExpression(String label)
    {
        this.label = label;
    }
    
    public String getLabel() 
    {
        return label;        
    }
    
    public LabelExpression getLeft()
    {
        return left;
    }
    
    public LabelExpression getRight()
    {
        return right;
    }

    public String getOperation()
    {
        return operation;
    }
    
    /**
     * Inner nodes built by union or divide keep a null label, so this check, not the label, tells
     * the node kinds apart.
     */
    public boolean isLeaf()
    {
        return (left == null && right == null);
    }
    
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    public void setLeft(LabelExpression left)
    {
        this.left = left;
    }
    
    public void setRight(LabelExpression right)
    {
        this.right = right;
    }
    
    public void setOperation(String operation)
    {
        this.operation = operation;
    }
    
    /**
     * Returns a new node and leaves this unchanged. Neither operand is copied, so later changes to
     * this or to show up in every tree that refers to them.
     */
    public LabelExpression union(LabelExpression to)
    {
        LabelExpression LabelExpression = new LabelExpression();
        LabelExpression.setOperation("UnionLabel");
        LabelExpression.setLeft(this);
        LabelExpression.setRight(to);
        
        return LabelExpression;
    }
    
    public LabelExpression divide(LabelExpression to)
    {
        LabelExpression LabelExpression = new LabelExpression();
        LabelExpression.setOperation("DivideLabel");
        LabelExpression.setLeft (this);
        LabelExpression.setRight (to);
        
        return LabelExpression;
    }
}
