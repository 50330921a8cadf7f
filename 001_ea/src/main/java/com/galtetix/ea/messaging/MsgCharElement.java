/*
 * Wraps one char as a MsgElement: read loads a two-byte char from the stream, and write emits the
 * same two bytes back out.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgCharElement implements MsgElement
{
	private char m_CharValue;

	public MsgCharElement()
	{
		super();
	}

	public MsgCharElement(char value)
	{
		super();
		m_CharValue = value;
	}

	public void read(DataInputStream dataIn) throws Exception
	{
		m_CharValue = dataIn.readChar();
	}

	public void write(DataOutputStream dataOut) throws Exception
	{
		dataOut.writeChar(m_CharValue);
	}

}
