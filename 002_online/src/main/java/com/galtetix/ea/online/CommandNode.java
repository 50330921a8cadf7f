package com.galtetix.ea.online;

/**
 * The command name of a statement.
 */
public class CommandNode extends ExpressionNode
{
	public CommandNode(String name, Token token)
	{
		super(name, token);
	}
}
