package com.galtetix.ea.online;

/**
 * A parameter value of a statement, named after its syntax item.
 */
public class ParameterNode extends ExpressionNode
{
	public ParameterNode(String name, Token token)
	{
		super(name, token);
	}
}
