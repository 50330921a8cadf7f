/*
 * Dumps server debug state through ConnectionManager.debugServer. When the request names "CHCCLP",
 * the dump is captured into a string and returned to the client. Any other value prints the dump
 * to standard output and returns an empty description. The reply status is always 0, even when the
 * dump throws, and only the log records the failure.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

public class Message_924   extends Message
{
	private int      status;
	private int      numInfo;
	private String[] statusInfo;
	private String   filename;
	private String   description;


	public Message_924(DataInputStream msgIn)
	throws Exception
	{
		super(msgIn);
	}

	public void processResponse(MsgHeader msgH, User user)
	throws Exception
	{
		try
		{
			// Read Server info into description
			//
			if ((filename != null) && (filename.equals("CHCCLP")))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ConnectionManager.getInstance().debugServer(new PrintStream(baos), true);
				// The captured bytes are decoded with the platform default charset.
				description = baos.toString();
			}
			else
			{
				ConnectionManager.getInstance().debugServer(System.out);
				description = null;
			}
		}
		catch (Exception e)
		{
			Log.write("Exception in Message_924->handleDebugServer:", e);
		}

		// Status 0 is set even when debugServer threw; the exception appears only in the log.
		setReturnMessage(0, new String[] { "" });

		msgH.msgType = -msgH.msgType;
		msgH.msgLen  = this.getSize();
	}


	public void recMsg(DataInputStream msgIn)
	throws Exception
	{
		try
		{
			filename = msgIn.readUTF();
		}
		catch (Exception e)
		{
			Log.write("Message_924:", e);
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
			Log.write("Message_924:", e);
			throw e;
		}
	}


	public void sendMsg(DataOutputStream msgOut)
	throws Exception
	{
		try
		{
			msgOut.writeInt(this.status);
			msgOut.writeInt(this.numInfo);

			for (int i = 0; i < this.numInfo; i++)
			{
				msgOut.writeUTF(this.statusInfo[i]);
			}

			if (this.status == 0)
			{
				// A null description, from the standard-output branch or from a failed capture, is
				// sent as an empty string, because writeUTF cannot take null.
				if (description == null)
				{
					description = "";
				}
				msgOut.writeUTF(description);
			}
		}
		catch (Exception e)
		{
			Log.write("Message_924:", e);
			throw e;
		}
	}


	public String getFilename()
	{
		return this.filename;
	}
}
