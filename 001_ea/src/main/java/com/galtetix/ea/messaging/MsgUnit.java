/*
 * Pairs a message header with its body and moves the pair over a stream. sendMsg writes the header
 * and then the body. recMsg reads a header first and uses its msgType to choose how the body is
 * parsed: a group type becomes a GroupMsg, and any other type is looked up through MsgConst and
 * created by reflection. The initialized flag is set only by the two-argument constructor or a
 * completed recMsg, and the getters and sendMsg throw until then.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgUnit extends Message {

	protected MsgHeader msgHdr;
	protected Message msgBody;
	protected boolean initialized = false;

	public MsgUnit() {
	}

	public MsgUnit( MsgHeader theHeader, Message theBody ) {
		msgHdr = theHeader;
		msgBody = theBody;
		initialized = true;
	}

	public MsgHeader getMsgHeader() throws Exception {
		if (initialized)
			return msgHdr;
		else {
			throw new Exception("MsgUnit:getMsgHeader not initialized properly");
		}
	}
	public Message getMsgBody() throws Exception {
		if (initialized)
			return msgBody;
		else {
			throw new Exception("MsgUnit:getMsgBody not initialized properly");
		}
	}

	@Override
	public void sendMsg( DataOutputStream out ) throws Exception {
		if (initialized) {
			msgHdr.sendMsgHeader(out);
			// A null body sends only the header.
			if (msgBody != null)
				msgBody.sendMsg(out);
		}
		else {
			throw new Exception("MsgUnit:sendMsg not initialized properly");
		}
		// Flushes once the whole unit is written, so the header and body leave together.
		out.flush();
	}

	@Override
	public void recMsg( DataInputStream in ) throws Exception {
		MsgHeader	tmpMsgH;
		Message		tmpMsgBody;

		// The header must be read first because its type decides which body class parses the rest.
		tmpMsgH = new MsgHeader(in);
		
		if (tmpMsgH.msgType == MsgConst.GROUPMSG_TYPE) {		// group message
			tmpMsgBody = new GroupMsg();
			tmpMsgBody.recMsg(in);
		}
		else{
			tmpMsgBody = MsgUnit.recvReplyMsg(in, tmpMsgH.msgType);
		}			
		// Fields are assigned only after both parts parse, so a failed read leaves the previous
		// header, body and flag as they were.
		msgHdr = tmpMsgH;
		msgBody = tmpMsgBody;
		
		initialized = true;
	}
	
	@Override
	public void display() {
		if (!initialized) {
			if (Log.isLoggingEnabled()) Log.write("uninitialized MsgUnit");
		}
		else {
			if (Log.isLoggingEnabled()) Log.write("&&&&&& MsgUnit &&&&&");
			msgHdr.display();
			if (msgBody != null)
				msgBody.display();
		}
	}

	/**
	 * Creates the registered class with its no-arg constructor, so every registered class needs
	 * one. An unregistered type throws with the id in the message.
	 */
	private static Message recvReplyMsg(DataInputStream in, int MsgType) throws Exception {
		Class msgClass = MsgConst.getMsgClass(MsgType);

		if (msgClass != null) {
			Message msgBody = null;
			msgBody = (Message)msgClass.newInstance();
			msgBody.recMsg(in);			
			return msgBody;
		}
		else {
			throw new Exception("Received unknown message with id as "+MsgType);
		}			
	}
}
