package com.galtetix.ea.online;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Parses the commands of a scanner one by one into expressions and hands each to the node
 * handler. An error is reported and parsing goes on, unless the error requires an exit.
 */
public class CommandParser
{
	private NodeHandler m_Handler;

	private PrintStream m_Err;

	public CommandParser(NodeHandler handler, OutputStream err)
	{
		m_Handler = handler;
		m_Err = new PrintStream(err, true);
	}

	/**
	 * Parse and handle every command up to the end of the input, then the end of file node.
	 */
	public void parse(Scanner scanner, ExpressionBuilder builder) throws OnlineException, IOException
	{
		List tokens;
		while ((tokens = scanner.getTokensInCommand()) != null)
		{
			try
			{
				builder.parseToken(tokens).traverse(m_Handler);
			}
			catch (OnlineException e)
			{
				if (e.isExit())
				{
					throw e;
				}
				m_Err.println(e.getMessage());
			}
		}
		builder.markFinish().traverse(m_Handler);
	}
}
