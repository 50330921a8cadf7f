/*
 * Carries an existing and a new agent name in, and a status code with text lines out, in the same
 * wire layout as the other messages here. The class itself does no agent work.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_909 extends Message {
	
	private int status;
	private int numInfo;
	private String[] statusInfo;
	
	// Submitted parameters
	private String agentName;
	private String newAgentName;
	
	public Message_909(DataInputStream in) throws Exception {
		super(in);
	}
	
	/**
	 * Existing name first, then the new name; a read error is logged and rethrown.
	 */
	public void recMsg(DataInputStream in) throws Exception {
		try {
			agentName = in.readUTF();
			newAgentName = in.readUTF();
		} catch (Exception e) {
			Log.write("Message_909:", e);
			throw e;
		}
	}

	/**
	 * Must run before sendMsg, which writes status, count and each string in that order.
	 */
	public void setReturnMessage(int status, String[] statusInfo) throws Exception {
		this.status = status;
		this.numInfo = statusInfo.length;
		this.statusInfo = statusInfo;

		try {
			setSize();
		} catch (Exception e) {
			Log.write("Message_909:", e);
			throw e;
		}
	}
	
	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			out.writeInt(status);
			out.writeInt(numInfo);
			for (int i = 0; i < numInfo; ++i) {
				out.writeUTF(statusInfo[i]);
			}
		} catch (Exception e) {
			Log.write("Message_909:", e);
			throw e;
		}
	}

	public String getAgentName() {
		return agentName;
	}

	public String getNewAgentName() {
		return newAgentName;
	}
}
