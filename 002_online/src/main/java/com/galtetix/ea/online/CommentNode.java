package com.galtetix.ea.online;

/**
 * A "//" comment up to the end of its line.
 */
public class CommentNode extends ExpressionNode
{
	public CommentNode(String name, Token token)
	{
		super(name, token);
	}
}
