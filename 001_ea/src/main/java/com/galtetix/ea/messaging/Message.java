package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The base class for messages.
 * Each message subclasses this class and implements the
 * sendMsg and recMsg methods.
 */
public abstract class Message {
	protected int size;

	protected Message() {
	}

	/**
	 * recMsg runs before subclass field initializers, so a subclass field that has an initializer
	 * is reset after this constructor has read it.
	 */
	protected Message(DataInputStream msgStream) throws Exception {
		recMsg(msgStream);
	}

	/*
	 * This is used by transient messages to process themselves.
	 */
	public void processResponse(MsgHeader msgH, User user) throws Exception {
	}

	public abstract void sendMsg(DataOutputStream msgStream) throws Exception;

	public abstract void recMsg(DataInputStream msgStream) throws Exception;

	public void display() {
	}

	/*
	 * This is used to send this object as MsgUnit. It needs to 
	 * generate the packet and then find the size so it can be sent as
	 * a MsgUnit.
	 * It returns a byte array containing the Message Data.
	 */
	public byte[] setSize() throws Exception {
		// size stays 0 if sendMsg throws. The exception is logged and rethrown.
		size = 0;

		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream msgStream = new DataOutputStream(bs);

			sendMsg(msgStream);

			// size equals the number of bytes sendMsg wrote, which are the same bytes returned.
			size = bs.size();

			byte[] byteArray = bs.toByteArray();
			bs.close();
			return byteArray;
		} catch (Exception e) {
			Log.write("Message:", e);
			throw e;
		}
	}

	public int getSize() {
		return size;
	}

	public String getAccessUsername(User user) {
		// A null user is reported as "SYSTEM".
		if (user == null)
			return "SYSTEM";
		return user.getUsername();
	}

}
