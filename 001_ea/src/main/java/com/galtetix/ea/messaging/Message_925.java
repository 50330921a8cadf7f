/*
 * Handles a request to end one user's session. recMsg reads the target username, and
 * processResponse asks the ConnectionManager to terminate that session, recording who ended it. It
 * then stores the outcome through setReturnMessage and rewrites the header for the reply. sendMsg
 * writes that reply as a status int, a count, and one UTF string per entry. setReturnMessage has
 * to run before getSize or sendMsg so that the reply fields and the size match.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_925 extends Message
{
	/**
	 * Set to 0 when the session was terminated and to 1 when no connection was found for the
	 * username.
	 */
	private int status;
	private int numInfo;
	private String[] statusInfo;
	private String username;

	public Message_925(DataInputStream dataIn) throws Exception
	{
		super(dataIn);
	}

	public void recMsg(DataInputStream dataIn) throws Exception
	{
		try
		{
		    this.username = dataIn.readUTF();
		}
		catch (Exception e)
		{
		    Log.write("Message_925:", e);
		    throw e;
		}
	}

	public void sendMsg(DataOutputStream dataOut) throws Exception
	{
		try
		{
		    dataOut.writeInt(this.status);
		    dataOut.writeInt(this.numInfo);
		    // Writes exactly numInfo strings, so numInfo must not exceed the length of statusInfo.
		    for (int i = 0; i < this.numInfo; ++i)
		    {
		        dataOut.writeUTF(this.statusInfo[i]);
		    }
		}
		catch (Exception e)
		{
		    Log.write("Message_925:", e);
		    throw e;
		}
	}

	public void setReturnMessage(int status, String[] statusInfo)
			throws Exception
	{
		this.status = status;
		// The count comes from the array length, so a null array throws NullPointerException
		// before any field is sized.
		this.numInfo = statusInfo.length;
		this.statusInfo = statusInfo;
		try
		{
		    setSize();
		}
		catch (Exception e)
		{
		    Log.write("Message_925:", e);
		    throw e;
		}
	}

	public void processResponse(MsgHeader header, User user) throws Exception
	{
		if (Log.isLoggingEnabled()) 
			Log.write("Message_925: Terminating session for user "+
					this.username+".");
		// With no requesting user, the string "Access Server" is passed as the terminator.
		String terminatedBy = user != null ? user.getUsername() : "Access Server";
		boolean success=ConnectionManager.getInstance().terminateUserSession(
								this.username, terminatedBy);
		if (success)
	        setReturnMessage(0, new String[]{""});
		else
		{
			LocalizedErrorMessage msgError=new LocalizedErrorMessage("USER_CONNECTION_NOT_FOUND",this.username);
	        setReturnMessage(1, new String[]{msgError.getDefaultError()});
		}
	    // A request of type t is answered with type -t.
	    header.msgType = -header.msgType;
	    // Read after setReturnMessage so that the length reflects the reply fields just stored.
	    header.msgLen = getSize();
	}
	
	public String getUsername()
	{
		return this.username;
	}
}
