package com.galtetix.ea.online;

import java.util.Vector;

/**
 * Node handler of the batch mode: it reads the whole compiled script, checks it against its check
 * sum by decrypting the "connectServer" passwords, and only then hands the statements, with the
 * passwords decrypted, to the handler that executes them. A script changed after it was compiled,
 * or never compiled, is refused as a whole.
 */
public class DecryptExecNodeHandler extends CheckSumNodeHandler
{
	private NodeHandler m_Handler;

	private Vector m_Statements = new Vector();

	private Vector m_Passwords = new Vector();

	/**
	 * Count the current parameter position of a "connectServer" command, 0 for other commands.
	 */
	private int m_ParamPos;

	/**
	 * @param definition the commands of the script; the statements reach this handler already
	 * parsed against it.
	 */
	public DecryptExecNodeHandler(CommandDefinition definition, NodeHandler handler)
	{
		m_Handler = handler;
	}

	public void visit(CommandStatementNode node) throws OnlineException
	{
		m_Statements.add(node);
		super.visit(node);
	}

	public void visit(CommandNode node) throws OnlineException
	{
		m_ParamPos = node.getValue().equals("connectServer") ? 1 : 0;
		super.visit(node);
	}

	public void visit(ParameterNode node) throws OnlineException
	{
		if (m_ParamPos > 0 && ++m_ParamPos == 3)
		{
			// The 2nd parameter (password) was replaced by the place holder when the check sum
			// was computed.
			m_Passwords.add(node);
			m_Passwords.add(node.getValue());
			node.setValue(EncryptNodeHandler.PWD_REPLACOR);
		}
		super.visit(node);
	}

	public void visit(EOFNode node) throws OnlineException
	{
		super.visit(node);
		long checkSum = getCheckSum();
		EncryptionScheme scheme = new EncryptionScheme();
		for (int i = 0; i < m_Passwords.size(); i += 2)
		{
			try
			{
				((ParameterNode)m_Passwords.get(i)).setValue(scheme.decrypt((String)m_Passwords.get(i + 1), checkSum));
			}
			catch (Exception e)
			{
				throw new OnlineException("Password decryption failed. The script is not compiled or was changed after it was compiled. " + e.getMessage(), true);
			}
		}
		for (int i = 0; i < m_Statements.size(); i++)
		{
			((ExpressionNode)m_Statements.get(i)).traverse(m_Handler);
		}
		node.traverse(m_Handler);
	}
}
