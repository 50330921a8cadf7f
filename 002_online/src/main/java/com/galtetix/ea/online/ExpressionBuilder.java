package com.galtetix.ea.online;

import java.util.Iterator;
import java.util.List;

/**
 * A handler to handle incoming tokens and build it into a command expression tree for future processing.
 */
public class ExpressionBuilder
{
	private CommandDefinition m_Definition;
	private CommandStatementNode m_Root;

	public ExpressionBuilder(CommandDefinition definition)
	{
		m_Definition = definition;
	}

	public ExpressionNode markFinish()
	{
		return new EOFNode();
	}

	public ExpressionNode getRoot()
	{
		return m_Root;
	}

	/**
	 * Parse the command expression.
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	public ExpressionNode parseToken(List tokens) throws CompilationException
	{

		Iterator iterator = tokens.iterator();
	    startStatement();
		while (iterator.hasNext())
		{
			Token token = (Token)iterator.next();
			int symbol = token.getSymbol();
			if (Token.represent(symbol, 66))
			{
				// parameter
				addParameter(token);
			}
			else if (Token.represent(symbol, 33))
			{
				// delimiter
				addDelimiter(token);
			}
			else if (Token.represent(symbol, 32))
			{
				// operator
				addOperator(token);
			}
			else if (Token.represent(symbol, 16))
			{
				// white space
				addWhiteSpace(token);
			}
			else if (Token.represent(symbol, 65))
			{
				// command
				addCommand(token);
			}
			else if (Token.represent(symbol, 17))
			{
				// comment
				addComment(token);
			}
			else
			{
				throw new CompilationException("Internal Error: Unknown token " + token.getSymbol());
			}
		}
		endStatement();
		return getRoot();
	}

	/**
	 * Start a new statement.
	 * This method is used internally.
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void startStatement() throws CompilationException
	{
		m_Root = new CommandStatementNode();
	}

	/**
	 * End the statement.
	 * This method is used internally.
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void endStatement() throws CompilationException
	{
		CommandStatementNode statementNode = (CommandStatementNode)getRoot();
		Syntax syntax = statementNode.getSyntax();
		if (syntax != null)
		{
			while (syntax.hasNextItem())
			{
				SyntaxItem item = syntax.nextItem();
				if (!item.isOptional())
				{
					throw new CompilationException("Invalid syntax. '" + item.getName() + "' is missing. The correct syntax should be " + syntax);
				}
			}
		}
	}

	/**
	 * To handle a white space token.
	 * @param token
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void addWhiteSpace(Token token) throws CompilationException
	{
		getRoot().add(new WhiteSpaceNode("<space>", token));
	}

	/**
	 * To handle a comment token.
	 * @param token
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void addComment(Token token) throws CompilationException
	{
		getRoot().add(new CommentNode("<comment>", token));
	}

	/**
	 * Add a command.
	 * This method is used internally.
	 * @param token
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void addCommand(Token token) throws CompilationException
	{
		if (!m_Definition.isCommand(token.getValue()))
		{
			throw new UnrecognizedCommandException("'" + token.getValue() + "' is not recognized as a command");
		}
		CommandStatementNode statementNode = (CommandStatementNode)getRoot();
		Syntax syntax = statementNode.getSyntax();
		if (syntax == null)
		{
			syntax = m_Definition.getSyntax(token.getValue());
			statementNode.setSyntax(syntax);
			statementNode.add(new CommandNode("command", token));
		}
		else
		{
			if (syntax.hasNextItem())
			{
				throw new CompilationException("Embedded command is not allowed. '" + token.getValue() + "'");
			}
			else
			{
				throw new CompilationException("';' is expected. The correct syntax should be " + syntax);
			}
		}
	}

	/**
	 * Add a parameter to an existing command.
	 * This method is used internally.
	 * @param token
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void addParameter(Token token) throws CompilationException
	{
		CommandStatementNode statementNode = (CommandStatementNode)getRoot();
		Syntax syntax = statementNode.getSyntax();
		if (syntax == null)
		{
			throw new UnrecognizedCommandException("'" + token.getValue() + "' is not a command.");
		}
		else
		{
			if (syntax.hasNextItem())
			{
				SyntaxItem item = syntax.nextItem();
				// match() will generate error if
				// the token can't be match with the syntax item.
				item.match(token);
				statementNode.add(new ParameterNode(item.getName(), token));
			}
			else
			{
				throw new CompilationException("';' is expected. The correct syntax should be " + syntax);
			}
		}
	}


	/**
	 * Add an operator.
	 * This method is used internally.
	 * @param token
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void addOperator(Token token) throws CompilationException
	{
		CommandStatementNode statementNode = (CommandStatementNode)getRoot();
		Syntax syntax = statementNode.getSyntax();
		if ((syntax != null) && syntax.hasNextItem())
		{
			SyntaxItem item = null;
			do
			{
				item = syntax.nextItem();
				try
				{
					item.match(token);
					statementNode.add(new OperatorNode(item.getName(), token));
					return;
				}
				catch (CompilationException e)
				{
					if (item.isOptional())
					{
						// ignore and do next loop.
					}
					else
					{
						// Let someone catch it.
						throw e;
					}
				}
			}while(true);
		}
		else
		{
			throw new CompilationException("Invalid operator. The correct syntax should be " + syntax);
		}
	}

	/**
	 * Add a delimiter to mark the end of command. e.g. ';'.
	 * This method is used internally.
	 * @param token
	 * @throws CompilationException  is raised when any parsing error is found.
	 */
	protected void addDelimiter(Token token) throws CompilationException
	{
		CommandStatementNode statementNode = (CommandStatementNode)getRoot();
		Syntax syntax = statementNode.getSyntax();
		// Mark the end to the current statement.
		statementNode.add(new EOSNode());
		if ((syntax != null) && syntax.hasNextItem())
		{
			// Additional item is found but we got an end of statement marker.
			SyntaxItem item = syntax.nextItem();
			throw new CompilationException("Invalid syntax. '" + item.getName() + "' is missing. The correct syntax should be " + syntax);
		}
	}
}
