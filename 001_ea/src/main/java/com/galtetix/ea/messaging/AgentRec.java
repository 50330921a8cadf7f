/*
 * A plain record of sixteen public fields describing one agent and its host, port and database
 * type. It is not a Message, but it uses the same pair of stream methods: the stream constructor
 * reads the fields in exactly the order sendMsg writes them. display dumps them to the log.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AgentRec {
	public int agentID;
	public String agentName;
	public String description;
	public byte agentType;
	public String platform;
	public byte comType;
	public String hostName;
	public int port;
	public byte databaseType;
	public String databaseTypeName;
	public String version;
	public int timeoutValue;
	public byte sourceOrTarget;
	public int numberOfEvents;
	public byte directionFlag;
	public byte multiUserConfiguration;

	// Encapsulating the agent record
	public AgentRec(
			int agent,
			String name,
			String desc,
			byte Type,
			String platf,
			byte comm,
			String host,
			int portNum,
			byte dbType,
			String dbTypeName,
			String vers,
			int timeout,
			byte SourceOrTarget,
			int events,
			byte direction,
			byte concurrentConfig) {
		// Fields are copied as given with no checks, so null strings are stored as null.
		agentID = agent;
		agentName = name;
		description = desc;
		agentType = Type;
		platform = platf;
		comType = comm;
		hostName = host;
		port = portNum;
		databaseType = dbType;
		databaseTypeName = dbTypeName;
		version = vers;
		timeoutValue = timeout;
		sourceOrTarget = SourceOrTarget;
		numberOfEvents = events;
		directionFlag = direction;
		multiUserConfiguration = concurrentConfig;
	}

	// Create from stream.
	public AgentRec(DataInputStream msgStream) throws Exception {
		// This read order must match sendMsg field for field; adding a field means changing both
		// methods and every peer that reads this record. The fixed part is 4 ints (16 bytes), 6
		// single bytes and 6 two-byte UTF length prefixes, so a record with all strings empty
		// takes 34 bytes.
		try {
			agentID = msgStream.readInt();
			agentName = msgStream.readUTF();
			description = msgStream.readUTF();
			agentType = msgStream.readByte();
			platform = msgStream.readUTF();
			comType = msgStream.readByte();
			hostName = msgStream.readUTF();
			port = msgStream.readInt();
			databaseType = msgStream.readByte();
			databaseTypeName = msgStream.readUTF();
			version = msgStream.readUTF();
			timeoutValue = msgStream.readInt();
			sourceOrTarget = msgStream.readByte();
			numberOfEvents = msgStream.readInt();
			directionFlag = msgStream.readByte();
			multiUserConfiguration = msgStream.readByte();
		} catch (Exception ex) {
			Log.write("AgentRec:", ex);
			throw ex;
		}
	}

	// Send the contents through a stream.
	public void sendMsg(DataOutputStream msgStream) throws Exception {
		// writeUTF throws NullPointerException on a null string and UTFDataFormatException above
		// 65535 encoded bytes. Either is logged by the catch below and rethrown, and the stream
		// may already hold part of the record.
		try {
			msgStream.writeInt(agentID);
			msgStream.writeUTF(agentName);
			msgStream.writeUTF(description);
			msgStream.writeByte(agentType);
			msgStream.writeUTF(platform);
			msgStream.writeByte(comType);
			msgStream.writeUTF(hostName);
			msgStream.writeInt(port);
			msgStream.writeByte(databaseType);
			msgStream.writeUTF(databaseTypeName);
			msgStream.writeUTF(version);
			msgStream.writeInt(timeoutValue);
			msgStream.writeByte(sourceOrTarget);
			msgStream.writeInt(numberOfEvents);
			msgStream.writeByte(directionFlag);
			msgStream.writeByte(multiUserConfiguration);
		} catch (Exception ex) {
			Log.write("AgentRec:", ex);
			throw ex;
		}
	}

	/**
	 * Writes nothing unless logging is enabled. Several values are written without labels, so
	 * reading the log relies on their position in this fixed field order.
	 */
	public void display() {
		if (Log.isLoggingEnabled()) {
			Log.write("*** AgentRec ***");
			Log.write("agentID: " + String.valueOf(agentID));
			Log.write("agentName: " + agentName);
			Log.write("Description: " + description);
			Log.write("Platform Type: " + String.valueOf(agentType));
			Log.write("Platform: " + platform);
			Log.write(String.valueOf(comType));
			Log.write(hostName);
			Log.write(String.valueOf(port));
			Log.write("DBTypeID: " + String.valueOf(databaseType));
			Log.write("DBType: " + databaseTypeName);
			Log.write(version);
			Log.write(String.valueOf(timeoutValue));
			Log.write(String.valueOf(sourceOrTarget));
			Log.write(String.valueOf(numberOfEvents));
			Log.write(String.valueOf(directionFlag));
			Log.write(String.valueOf(multiUserConfiguration));
			Log.write("*** Exit AgentRec.display ***");
		}
	}
}
