/*
 * Wraps one string that travels as a single UTF entry, written by sendMsg and read by recMsg.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Return single string.
 *
 */
public class SingleString extends Message
{
	public String m_Str;


	public SingleString(String str) throws Exception	{
		m_Str= str;

		try {
			// Runs only after m_Str is set so it sees the string; a failure is logged and rethrown
			// to the caller.
			setSize();
		}
		catch(Exception e){
			Log.write(toString()+":", e);
			throw e;
		}
	}

	public SingleString(DataInputStream in) throws Exception	{
		super(in);
	}

	public void recMsg(DataInputStream in) throws Exception	{
		try	{
			m_Str= in.readUTF();
		}
		catch(Exception e)	{
			Log.write(toString()+":", e);
			throw e;
		}
	}

	public void sendMsg(DataOutputStream out) throws Exception	{
		try	{
			// A null m_Str throws NullPointerException here.
			out.writeUTF(m_Str);
		}
		catch(Exception e)	{
			Log.write(toString()+":", e);
			throw e;
		}
	}

	public String getStr()	{
		return m_Str;
	}
}
