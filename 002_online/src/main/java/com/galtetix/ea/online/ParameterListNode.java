package com.galtetix.ea.online;

/**
 * A list of parameters.
 */
public class ParameterListNode extends ExpressionNode
{
	public ParameterListNode(String name, Token token)
	{
		super(name, token);
	}
}
