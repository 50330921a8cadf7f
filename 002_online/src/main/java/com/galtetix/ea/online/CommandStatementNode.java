package com.galtetix.ea.online;

/**
 * The root of a statement; it keeps the syntax of the statement's command once the command is
 * known.
 */
public class CommandStatementNode extends ExpressionNode
{
	private Syntax m_Syntax;

	public CommandStatementNode()
	{
		super("<statement>", null);
	}

	public Syntax getSyntax()
	{
		return m_Syntax;
	}

	public void setSyntax(Syntax syntax)
	{
		m_Syntax = syntax;
	}
}
