/*
 * Runs each statement as its nodes are visited. The command node starts a fresh parameter set, and
 * each parameter node adds its value under its syntax name. The end-of-statement node then looks
 * up the command's action and executes it; every other node is ignored.
 */
package com.galtetix.ea.online;

import java.util.Properties;

/**
 * Node handler that executes each statement: the command and its named parameters are collected
 * and the command's action runs at the end of the statement.
 */
public class ExecNodeHandler implements NodeHandler
{
	private OnlineContext m_Context;

	private String m_Command;

	private Properties m_Parameters;

	public ExecNodeHandler(OnlineContext context)
	{
		m_Context = context;
	}

	public void visit(CommandNode node) throws OnlineException
	{
		m_Command = node.getValue();
		m_Parameters = new Properties();
	}

	public void visit(ParameterNode node) throws OnlineException
	{
		m_Parameters.put(node.getName(), node.getValue());
	}

	public void visit(EOSNode node) throws OnlineException
	{
		// A statement without a command node, such as one holding only a comment, executes
		// nothing.
		if (m_Command != null)
		{
			OnlineAction action = m_Context.getCommandDefinition().getAction(m_Command);
			Properties parameters = m_Parameters;
			// Cleared before the action runs, so an action that throws leaves no command to run
			// again at the next end of statement.
			m_Command = null;
			m_Parameters = null;
			action.execute(parameters, m_Context);
		}
	}

	public void visit(ExpressionNode node) throws OnlineException
	{
	}

	public void visit(CommandStatementNode node) throws OnlineException
	{
	}

	public void visit(ParameterListNode node) throws OnlineException
	{
	}

	public void visit(OperatorNode node) throws OnlineException
	{
	}

	public void visit(WhiteSpaceNode node) throws OnlineException
	{
	}

	public void visit(CommentNode node) throws OnlineException
	{
	}

	public void visit(EOFNode node) throws OnlineException
	{
	}
}
