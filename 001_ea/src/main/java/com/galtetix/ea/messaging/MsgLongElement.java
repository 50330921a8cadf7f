/*
 * Wraps one long as a MsgElement: read loads eight big-endian bytes from the stream, and write
 * emits that value as eight bytes.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgLongElement implements MsgElement
{
	private long m_LongValue;

	public MsgLongElement()
	{
		super();
	}

	public MsgLongElement(long value)
	{
		super();
		m_LongValue = value;
	}

	public void read(DataInputStream dataIn) throws Exception
	{
		m_LongValue = dataIn.readLong();
	}

	public void write(DataOutputStream dataOut) throws Exception
	{
		dataOut.writeLong(m_LongValue);
	}

}
