package com.galtetix.ea.online;

/**
 * White space between the tokens of a statement.
 */
public class WhiteSpaceNode extends ExpressionNode
{
	public WhiteSpaceNode(String name, Token token)
	{
		super(name, token);
	}
}
