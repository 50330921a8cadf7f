/*
 * Wraps one short value as a message element that reads and writes it as two big-endian bytes. The
 * value stays 0 until read or the one-argument constructor sets it.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgShortElement implements MsgElement
{
	private short m_ShortValue;
	
	public MsgShortElement()
	{}
	public MsgShortElement(short Short)
	{
		m_ShortValue = Short;
	}
	@Override
	public void read(DataInputStream in) throws Exception
	{
		m_ShortValue = in.readShort();		
	}
	@Override
	public void write(DataOutputStream out) throws Exception
	{
		out.writeShort(m_ShortValue);		
	}
}
