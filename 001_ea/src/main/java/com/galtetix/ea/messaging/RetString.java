/*
 * Reads a status reply and, only when the status is 0, one extra UTF string after it; on any other
 * status m_Str1 stays null and getStr returns null.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;

/** Return string.
 *
 */
public class RetString extends RetStatus
{
	public String m_Str1;


	public RetString()	{
	}

	public RetString(DataInputStream in) throws Exception	{
		super(in);
	}

	public void recMsg(DataInputStream in) throws Exception	{
		try	{
			super.recMsg(in);
			if(getStatus() == 0)	{
				m_Str1= in.readUTF();
			}
		}
		catch(Exception e)	{
			Log.write(toString()+":", e);
			throw e;
		}
	}

	public String getStr()	{
		return m_Str1;
	}
}
