package com.galtetix.ea.online;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

/**
 * Node handler that rebuilds the script text from its nodes and computes its check sum.
 */
public class CheckSumNodeHandler implements NodeHandler
{
	private ByteArrayOutputStream m_Text = new ByteArrayOutputStream();

	/**
	 * Append the text of a node to the script text.
	 */
	protected void append(String text)
	{
		if (text != null)
		{
			byte[] b = text.getBytes();
			m_Text.write(b, 0, b.length);
		}
	}

	/**
	 * Return the script text rebuilt so far.
	 */
	public byte[] getBytes()
	{
		return m_Text.toByteArray();
	}

	/**
	 * Return the check sum of the script text rebuilt so far.
	 */
	public long getCheckSum()
	{
		CRC32 crc = new CRC32();
		crc.update(getBytes());
		return crc.getValue();
	}

	public void visit(ExpressionNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(CommandStatementNode node) throws OnlineException
	{
	}

	public void visit(CommandNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(ParameterListNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(ParameterNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(OperatorNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(WhiteSpaceNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(CommentNode node) throws OnlineException
	{
		append(node.getValue());
	}

	public void visit(EOSNode node) throws OnlineException
	{
		append(";");
	}

	public void visit(EOFNode node) throws OnlineException
	{
	}
}
