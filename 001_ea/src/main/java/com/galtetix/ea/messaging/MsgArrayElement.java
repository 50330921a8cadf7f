package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds array of MsgElement. Used in Message classes where an element can represent an array of parameters.
 */
public class MsgArrayElement implements MsgElement
{
	private MsgElement[] m_MsgElements = null;

	public MsgArrayElement()
	{
	}

	public MsgArrayElement(MsgElement[] e)
	{
		m_MsgElements = e;
	}

	public void read(DataInputStream dataIn) throws Exception
	{
		if (Log.isLoggingEnabled())
		{
			Log.write("MsgArrayElement.read(DataInputStream) not supported");
		}
	}

	public void write(DataOutputStream dataOut) throws Exception
	{
		if (m_MsgElements != null)
		{
			for (int i = 0; i < m_MsgElements.length; i++)
				m_MsgElements[i].write(dataOut);
		}
	}

}
