package com.galtetix.ea.online;

/**
 * An operator of a statement: a bracket or a parameter separator.
 */
public class OperatorNode extends ExpressionNode
{
	public OperatorNode(String name, Token token)
	{
		super(name, token);
	}
}
