/*
 * For each connectServer command, the second parameter is swapped for a marker and the original is
 * queued. At end of file, the checksum and bytes from the parent handler are used: each queued
 * password is encrypted with that checksum and spliced over the next marker. The text is then
 * written to the context output.
 */
package com.galtetix.ea.online;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Node handler to encrypt password in the "connectServer" command.
 */
public class EncryptNodeHandler extends CheckSumNodeHandler
{
	/**
	 * The marker is the text %%PWD%%, searched for and replaced at end of file.
	 */
	protected static final String PWD_REPLACOR = "%" + "%PWD%" + "%";

	private OnlineContext m_Context;

	/**
	 * Password pool
	 */
	private Vector m_PasswordPool = new Vector();

	/**
	 * Count the current parameter position.
	 */
	private int m_ParamPos;

	/**
	 * The current statement is connectServer command or not ?
	 */
	private boolean m_IsConnectCmd = false;

	public EncryptNodeHandler(OnlineContext context)
	{
		m_Context = context;
	}

	/**
	 * @see com.galtetix.ea.online.CheckSumNodeHandler#visit(com.galtetix.ea.online.CommandNode)
	 */
	public void visit(CommandNode node) throws OnlineException
	{
		if (node.getValue().equals("connectServer"))
		{
			m_IsConnectCmd = true;
			// The counter restarts at each connectServer, so positions count only that command's
			// parameters.
			m_ParamPos = 0;
		}
		else
		{
			m_IsConnectCmd = false;
		}
		super.visit(node);
	}

	/**
	 * @see com.galtetix.ea.online.CheckSumNodeHandler#visit(com.galtetix.ea.online.ParameterNode)
	 */
	public void visit(ParameterNode node) throws OnlineException
	{
		if (m_IsConnectCmd)
		{
			m_ParamPos++;
			// The first ParameterNode after the command gives 1 and the second gives 2; only the
			// second is captured.
			if (m_ParamPos == 2)
			{
				// Pick up the 2nd parameter (password)
				m_PasswordPool.add(node.getValue());
				// The value is replaced before super.visit, so the parent's checksum and bytes see
				// the marker, not the plain password.
				node.setValue(PWD_REPLACOR);
			}
		}
		super.visit(node);
	}

	/**
	 * @see com.galtetix.ea.online.CheckSumNodeHandler#visit(com.galtetix.ea.online.EOFNode)
	 */
	public void visit(EOFNode node) throws OnlineException
	{
		long checkSum = 0;
		super.visit(node);
		checkSum = getCheckSum();
		String str = new String(getBytes());
		EncryptionScheme scheme = new EncryptionScheme();
		int pos = 0;
		// Passwords leave the pool first-in first-out, matching the markers' order in the text
		// because both follow traversal order.
		while (m_PasswordPool.size() > 0)
		{
			String pwd = (String)m_PasswordPool.remove(0);
			// Each search starts at the previous marker's position, so markers are filled in from
			// left to right.
			pos = str.indexOf(PWD_REPLACOR, pos);
			try
			{
				pwd = scheme.encrypt(pwd, checkSum);
			}
			catch (Exception e)
			{
				throw new OnlineException("Password encryption failed. " + e.getMessage(), true);
			}
			str = str.substring(0, pos) + pwd + str.substring(pos + PWD_REPLACOR.length());
		}
		PrintWriter writer = new PrintWriter(m_Context.getOutputStream());
		writer.print(str);
		// Closing the writer also closes the context's output stream.
		writer.close();
	}
}
