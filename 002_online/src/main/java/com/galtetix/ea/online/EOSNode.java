package com.galtetix.ea.online;

/**
 * The end of a statement (';').
 */
public class EOSNode extends ExpressionNode
{
	public EOSNode()
	{
		super("<eos>", null);
	}
}
