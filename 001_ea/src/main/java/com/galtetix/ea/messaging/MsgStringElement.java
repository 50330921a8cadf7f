/*
 * Wraps one string as a message element, stored in the modified UTF-8 form of readUTF/writeUTF
 * behind a two-byte length prefix.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgStringElement implements MsgElement
{
	private String m_StringValue;

	public MsgStringElement()
	{
		m_StringValue = null;
	}
	public MsgStringElement(String String)
	{
		m_StringValue = String;
	}

	public String getStringValue() {
		return m_StringValue;
	}

	@Override
	public void read(DataInputStream in) throws Exception
	{
		m_StringValue = in.readUTF();		
	}
	@Override
	public void write(DataOutputStream out) throws Exception
	{
		// writeUTF rejects null, so an element built with the no-arg constructor must be read
		// before it is written. It also rejects strings that encode to more than 65535 bytes.
		out.writeUTF(m_StringValue);		
	}
}
