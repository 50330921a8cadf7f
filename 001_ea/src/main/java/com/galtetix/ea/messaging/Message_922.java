/*
 * Clears the current audit log with truncate when asked. It reads no request data and replies only
 * with a status and one string, which is empty on success and holds the localized
 * ERROR_CLEAR_LOG_EVENTS text on failure. processResponse must run before sendMsg so the reply
 * fields are set.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_922   extends Message
{
	private int      status;
	private int      numInfo;
	private String[] statusInfo;


	public Message_922(DataInputStream msgIn)
	throws Exception
	{
		super(msgIn);
	}

	public void processResponse(MsgHeader msgH, User user)
	throws Exception
	{
		String failureReason = null;

		try
		{
			AuditLog currentLog = AuditLog.getCurrentLog();

			currentLog.truncate();
		}
		catch (Exception e)
		{
			Log.write("Exception in TCPMessageServer->handleClearLogEvents:", e);

			String error = e.getMessage();

			// A null exception message is replaced with the localized UNKNOWN text so that the
			// wrapped error still reads.
			if (error == null)
			{
				error = new LocalizedErrorMessage("UNKNOWN").getError(user);
			}

			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_CLEAR_LOG_EVENTS", error);

			failureReason = message.getError(user);
		}

		if (failureReason != null)
		{
			setReturnMessage(1, new String[] { failureReason });
		}
		else
		{
			setReturnMessage(0, new String[] { "" });
		}

		msgH.msgType = -msgH.msgType;
		// The header's type is negated and its length taken from the size computed in
		// setReturnMessage.
		msgH.msgLen  = this.getSize();
	}


	/**
	 * This reads nothing from the stream.
	 */
	public void recMsg(DataInputStream msgIn)
	throws Exception
	{
	}


	public void setReturnMessage(int status, String[] statusInfo)
	throws Exception
	{
		this.status     = status;
		this.numInfo    = statusInfo.length;
		this.statusInfo = statusInfo;

		// Compute the size of this message
		//
		try
		{
			this.setSize();
		}
		catch (Exception e)
		{
			Log.write("Message_922:", e);
			throw e;
		}
	}


	public void sendMsg(DataOutputStream msgOut)
	throws Exception
	{
		try
		{
			msgOut.writeInt(status);
			msgOut.writeInt(numInfo);

			for (int i = 0; i < numInfo; i++)
			{
				msgOut.writeUTF(statusInfo[i]);
			}
		}
		catch (Exception e)
		{
			Log.write("Message_922:", e);
			throw e;
		}
	}
}
