/*
 * Checks whether the host name sent by the client matches this machine's local address text.
 * recMsg reads the name, and processResponse compares it case-insensitively with
 * InetAddress.getLocalHost().getHostAddress(). The reply holds status 1 with a localized message
 * on a mismatch or error, and status 0 with an empty string otherwise.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class Message_923   extends Message
{
	private int      status;
	private int      numInfo;
	private String[] statusInfo;
	private String   hostName;


	public Message_923(DataInputStream msgIn)
	throws Exception
	{
		super(msgIn);
	}

	public void processResponse(MsgHeader msgH, User user)
	throws Exception
	{
		// An empty buffer means success. Either a mismatch or an exception appends the text that
		// becomes the failure reason.
		StringBuffer failureReason = new StringBuffer();

		try
		{
			String hostName = getHostName();
			// If the lookup fails, the client value is compared with "localhost" instead.
			String localHost = "localhost";
			try
			{
				localHost = InetAddress.getLocalHost().getHostAddress();
			}
			catch (IOException e)
			{
				if (Log.isLoggingEnabled())
				{
					Log.write("Could not get the local host address: " + e.getMessage());
				}
			}
			if (!hostName.equalsIgnoreCase(localHost))
			{
				failureReason.append(new LocalizedErrorMessage("VERIFY_LOCALHOST_FAILED").getError(user));
			}
		}
		catch (Exception e)
		{
			Log.write("Exception in TCPMessageServer->handleVerifyLocalhost:", e);

			String error = e.getMessage();

			if (error == null)
			{
				error = new LocalizedErrorMessage("UNKNOWN").getError(user);
			}

			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_VERIFY_LOCALHOST", error);

			failureReason.append(message.getError(user));
		}

		String failure = failureReason.toString();
		// toString never returns null, so the length alone decides the status.
		if ((failure != null) && (failure.length() > 0))
		{
			setReturnMessage(1, new String[] { failure });
		}
		else
		{
			setReturnMessage(0, new String[] { "" });
		}

		msgH.msgType = -msgH.msgType;
		msgH.msgLen  = this.getSize();
	}


	public void recMsg(DataInputStream msgIn)
	throws Exception
	{
		try
		{
			// The client sends a single UTF string.
			this.hostName = msgIn.readUTF();
		}
		catch (Exception e)
		{
			Log.write("Message_923:", e);
			throw e;
		}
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
			Log.write("Message_923:", e);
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
			Log.write("Message_923:", e);
			throw e;
		}
	}


	public String getHostName()
	{
		return this.hostName;
	}
}
