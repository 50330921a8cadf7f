/*
 * Answers a request carrying a host name and port. recMsg reads the two values, processResponse
 * builds an Agent from them and validates it, and sendMsg writes the status, the status strings
 * and, on success, details taken from that Agent. recMsg must run before processResponse, and
 * processResponse must run before sendMsg, because sendMsg reads the fields that setReturnMessage
 * fills.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_920   extends Message
{
	/**
	 * Reply status: processResponse stores 0 on success and 1 on failure. numInfo is always the
	 * length of statusInfo.
	 */
	private int      status;
	private int      numInfo;
	private String[] statusInfo;
	private String   hostName;
	private int      port;
	private Agent    agent;


	public Message_920(DataInputStream msgIn)
	throws Exception
	{
		super(msgIn);
	}

	public void processResponse(MsgHeader msgH, User user)
	throws Exception
	{
		String failureReason = null;
		Agent  agent = new Agent();

		try
		{
			// Make sure that the values are okay
			//
			String hostName = getHostName();
			int    port     = getPort();

			agent.setHostname(hostName);
			agent.setPort(port);

			// An agent that fails validation is not an exception; its own localized error text
			// becomes the failure reason.
			if (!agent.validate())
			{
				failureReason = agent.getLocalizedErrorMessage(user);
			}
		}
		catch (Exception e)
		{
			Log.write("Exception in TCPMessageServer->handlePingAgent:", e);

			String error = e.getMessage();

			// An exception with no message still gives readable text, because the localized
			// UNKNOWN text is put in its place.
			if (error == null)
			{
				error = new LocalizedErrorMessage("UNKNOWN").getError(user);
			}

			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_PING_AGENT", error);

			failureReason = message.getError(user);
		}

		if (failureReason != null)
		{
			// The agent is stored even on failure, but sendMsg writes its fields only when the
			// status is 0.
			setReturnMessage(1, new String[] { failureReason }, agent);
		}
		else
		{
			// Success still sends one empty string, so the receiver always reads numInfo = 1.
			setReturnMessage(0, new String[] { "" }, agent);
		}

		msgH.msgType = -msgH.msgType;
		// The length is taken after setReturnMessage, which has just called setSize on the reply
		// fields.
		msgH.msgLen  = this.getSize();
	}


	public void recMsg(DataInputStream msgIn)
	throws Exception
	{
		try
		{
			this.hostName = msgIn.readUTF();
			this.port     = msgIn.readInt();
		}
		catch (Exception e)
		{
			Log.write("Message_920:", e);
			throw e;
		}
	}


	public void setReturnMessage(int status, String[] statusInfo, Agent agent)
	throws Exception
	{
		this.status     = status;
		// statusInfo must not be null; every caller here passes a one-element array.
		this.numInfo    = statusInfo.length;
		this.statusInfo = statusInfo;
		this.agent      = agent;

		// Compute the size of this message
		//
		try
		{
			this.setSize();
		}
		catch (Exception e)
		{
			Log.write("Message_920:", e);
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

			// On status 0 the receiver must read three bytes and a UTF string, in this order,
			// after the status strings.
			if (status == 0)
			{
				msgOut.writeByte(agent.getAgentType());
				msgOut.writeByte(agent.getDatabaseType());
				msgOut.writeUTF (agent.getDMVersion());
				msgOut.writeByte(agent.getSourceOrTarget());
			}
		}
		catch (Exception e)
		{
			Log.write("Message_920:", e);
			throw e;
		}
	}


	public String getHostName()
	{
		return this.hostName;
	}


	public int getPort()
	{
		return this.port;
	}
}
