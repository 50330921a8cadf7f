/*
 * Wraps a single byte as a MsgElement: read loads one byte from the stream into the field, and
 * write emits that same byte, so each call moves exactly one byte.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgByteElement implements MsgElement
{
	private byte m_ByteValue;

	public MsgByteElement()
	{
		super();
	}

	public MsgByteElement(byte value)
	{
		super();
		m_ByteValue = value;
	}

	public void read(DataInputStream dataIn) throws Exception
	{
		m_ByteValue = dataIn.readByte();
	}

	public void write(DataOutputStream dataOut) throws Exception
	{
		dataOut.writeByte(m_ByteValue);
	}

}
