/*
 * Receives a session id and sends back a status reply. recMsg reads one UTF string into sessionId.
 * setReturnMessage stores the status and info text and recomputes the size with setSize. sendMsg
 * writes the status int followed by the UTF info string. setReturnMessage must run before sending,
 * because writeUTF on a null statusInfo throws NullPointerException.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgEstablishConnectionSession extends Message
{
	private String sessionId;
	private int status;
	private String statusInfo;

	public MsgEstablishConnectionSession(DataInputStream dataIn)
			throws Exception
	{
		super(dataIn);
	}

	public void recMsg(DataInputStream dataIn) throws Exception
	{
		try
		{
		    this.sessionId = dataIn.readUTF();
		}
		catch (Exception e)
		{
		    Log.write("MsgEstablishConnectionSession:", e);
		    throw e;
		}
	}

	public void sendMsg(DataOutputStream dataOut) throws Exception
	{
		try
		{
		    dataOut.writeInt(this.status);
		    // The info string goes after the status, so the receiver reads 4 bytes of status and
		    // then a length-prefixed string.
		    dataOut.writeUTF(this.statusInfo);
		}
		catch (Exception e)
		{
		    Log.write("MsgEstablishConnectionSession:", e);
		    throw e;
		}
	}

	public void setReturnMessage(int status, String statusInfo)
			throws Exception
	{
		this.status = status;
		this.statusInfo = statusInfo;
		try
		{
		    setSize();
		}
		catch (Exception e)
		{
		    Log.write("MsgEstablishConnectionSession:", e);
		    throw e;
		}
	}

	public String getSessionId()
	{
		return this.sessionId;
	}
}
