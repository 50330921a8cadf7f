package com.galtetix.ea.online;

/**
 * The end of the input.
 */
public class EOFNode extends ExpressionNode
{
	public EOFNode()
	{
		super("<eof>", null);
	}
}
