/*
 * A password-change reply holding an int status and a status text, sent and read in that order. It
 * extends Message directly, so it reads and writes both fields itself instead of relying on
 * RetStatus.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RetChangePW extends Message {
	
	public int m_Status;
	public String m_StatusInfo;
	
	public RetChangePW()
	{}
	public RetChangePW(int Status, String StatusInfo) throws Exception
	{
		m_Status = Status;
		m_StatusInfo = StatusInfo;
		try {
			setSize();			
		}
		catch (Exception e) {
			Log.write("RetChangePW:", e);
			throw e;
		}
	}
	public RetChangePW(DataInputStream in) throws Exception
	{
            super(in);
	}

	@Override
	public void recMsg(DataInputStream in) throws Exception
	{
		try {
			m_Status = in.readInt();
			m_StatusInfo = in.readUTF();
		}
		catch (Exception e) {
			Log.write("RetChangePW:", e);
			throw e;
		}			
	}
	@Override
	public void sendMsg(DataOutputStream out) throws Exception
	{	
		try {
			out.writeInt(m_Status);
			// writeUTF rejects null, so m_StatusInfo must be set before sending; an empty string
			// is accepted.
			out.writeUTF(m_StatusInfo);
		}
		catch (Exception e) {
			Log.write("RetChangePW:", e);
			throw e;
		}
	}

	@Override
	public void display()
	{
		super.display();
		if (Log.isLoggingEnabled()) Log.write("RetChangePW: Status " + m_Status + " [" + m_StatusInfo + "].");
	}
}
