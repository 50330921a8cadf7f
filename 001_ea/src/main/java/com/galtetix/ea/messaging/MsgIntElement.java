/*
 * Wraps one int as a MsgElement: read loads four big-endian bytes into the field, and write emits
 * the same four bytes.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgIntElement implements MsgElement
{
	private int m_IntValue;

	public MsgIntElement()
	{
		super();
	}

	public MsgIntElement(int value)
	{
		super();
		m_IntValue = value;
	}

	public void read(DataInputStream dataIn) throws Exception
	{
		m_IntValue = dataIn.readInt();
	}

	public void write(DataOutputStream dataOut) throws Exception
	{
		dataOut.writeInt(m_IntValue);
	}

}
