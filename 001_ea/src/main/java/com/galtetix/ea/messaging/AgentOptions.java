/*
 * Holds the options sent for one agent: its name, a timeout, an event count and a direction flag.
 * On the wire they are a UTF string, two ints and one byte, written by sendMsg and read back in
 * the same order by both the stream constructor and recMsg. Only the stream constructor also calls
 * setSize. Any stream error is logged and rethrown.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Options message for an Agent.
 */
public class AgentOptions extends Message {
	public String agentName;
	public int timeoutValue;
	public int numberOfEvents;
	public byte directionFlag;

	public AgentOptions(String agent, int timeout) {
		// Defaults to 500 events and a direction flag of 1.
		this(agent, timeout, 500, (byte) 1);
	}

	public AgentOptions(String agent, int timeout, int events, byte flag) {
		agentName = agent;
		timeoutValue = timeout;
		numberOfEvents = events;
		directionFlag = flag;
	}

	public AgentOptions(DataInputStream msgStream) throws Exception {
		try {
			agentName = msgStream.readUTF();
			timeoutValue = msgStream.readInt();
			numberOfEvents = msgStream.readInt();
			directionFlag = msgStream.readByte();
			// setSize runs sendMsg into a byte buffer, so size is the encoded length. For example,
			// name "ab" gives 2 length bytes plus 2 characters, then 4 + 4 + 1, for 13 bytes.
			setSize();

		} catch (Exception e) {
			Log.write("AgentOptions:", e);
			throw e;
		}
	}

	@Override
	public void sendMsg(DataOutputStream msgStream) throws Exception {
		try {
			msgStream.writeUTF(agentName);
			msgStream.writeInt(timeoutValue);
			msgStream.writeInt(numberOfEvents);
			msgStream.writeByte(directionFlag);
		} catch (Exception e) {
			Log.write("AgentOptions:", e);
			throw e;
		}

	}

	@Override
	public void recMsg(DataInputStream msgStream) throws Exception {
		try {
			agentName = msgStream.readUTF();
			timeoutValue = msgStream.readInt();
			numberOfEvents = msgStream.readInt();
			directionFlag = msgStream.readByte();
		} catch (Exception e) {
			Log.write("AgentOptions:", e);
			throw e;
		}
	}
}
