package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * This class is to simplify sending messages.
 * Each single piece of message data (e.g. an integer, string, byte, etc) is
 * represented by an object in the series of Msg*Element classes.  To
 * send this data over the wire the message class builds the MsgElement object
 * and invokes 'setParameter()' on the message, a tag is given to establish
 * that data's 'property'.  Sending is as easy as
 * forming a single string listing the property tags separated by spaces, the
 * message then will ask its passed-in elements to serialize themselves over
 * the network in the order that the tags are listed in the single string.
 */
public class MsgBody extends Message
{
	// Hashtable of [parameterName]=[MsgElement]
	private Hashtable m_Parameters = new Hashtable();

	// Ordered list of the parameter names
	private String m_ParameterTags = null;

	private byte[] m_ByteData = null;

	public MsgBody(String parameterTagList)
	{
		super();
		m_ParameterTags = parameterTagList;
	}

	public MsgElement getParameter(String paramTag)
	{
		return (MsgElement) m_Parameters.get(paramTag);
	}

	public void setParameter(String paramTag, String paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgStringElement(paramValue));
	}

	public void setParameter(String paramTag, long paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgLongElement(paramValue));
	}

	public void setParameter(String paramTag, int paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgIntElement(paramValue));
	}

	public void setParameter(String paramTag, byte paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgByteElement(paramValue));
	}

	public void setParameter(String paramTag, char paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgCharElement(paramValue));
	}

	public void setParameter(String paramTag, short paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgShortElement(paramValue));
	}

	public void setParameter(String paramTag, MsgElement paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, paramValue);
	}

	public void setParameter(String paramTag, MsgElement[] paramValue)
	{
		m_ByteData = null;
		m_Parameters.put(paramTag, new MsgArrayElement(paramValue));
	}

	public int getSize()
	{
		byte[] b = getBytes();
		return (b != null ? b.length : -1);
	}

	// for every tag in the list method will look for an element
	// which it will use to serialize the message, if elements
	// not found for a tag then a fatal exception is thrown.
	protected void writeToStream(DataOutputStream dataOut) throws Exception
	{
		StringTokenizer tokens = new StringTokenizer(m_ParameterTags);
		while (tokens.hasMoreTokens())
		{
			String paramTag = tokens.nextToken();
			MsgElement paramValue = getParameter(paramTag);
			if (paramValue == null)
			{
				System.err.println("Parameter '" + paramTag
						+ "' is not set in " + this.getClass().getName());
				throw new IOException("Parameter '" + paramTag + "' is not set");
			}
			paramValue.write(dataOut);
		}
	}

	protected byte[] getBytes()
	{
		if (m_ByteData == null)
		{
			try
			{
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				writeToStream(new DataOutputStream(byteOut));
				m_ByteData = byteOut.toByteArray();
				byteOut.close();
			}
			catch (Exception x)
			{
				Log.write(x.getMessage(), x);
			}
		}
		return m_ByteData;
	}

	public void sendMsg(DataOutputStream dataOut) throws Exception
	{
		byte[] b = getBytes();
		if (b != null)
			dataOut.write(b);
	}

	public final void recMsg(DataInputStream dataIn) throws Exception
	{
		if (Log.isLoggingEnabled())
		{
			Log.write("MsgBody.recMsg() shouldn't be called");
		}
	}

}
