/*
 * Bundles a count and an array of MsgUnit into one message. It is filled either by the array
 * constructor or by recMsg. The initialized flag gates the getters and sendMsg, so an instance
 * made with the no-argument constructor is unusable until recMsg succeeds. On the wire it is an
 * int count followed by each unit's own encoding.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GroupMsg extends Message {
	protected int numOfMsgUnit;
	protected MsgUnit[] msgUnits;
	protected boolean initialized = false;

	public GroupMsg() {
	}

	public GroupMsg(int msgCount, MsgUnit[] theMsgUnits) throws Exception {
		// The count may be from 0 up to the array length, and only that many leading units are
		// copied. For example, 3 units with msgCount 2 keeps the first two.
		if (msgCount < 0 || msgCount > theMsgUnits.length)
			throw new Exception("Init GroupMsg: invalid msgCount=" + msgCount);

		numOfMsgUnit = msgCount;
		msgUnits = new MsgUnit[msgCount];
		for (int i = 0; i < msgCount; i++)
			msgUnits[i] = theMsgUnits[i];
		initialized = true;
	}

	public int getMsgCount() throws Exception {
		if (initialized)
			return numOfMsgUnit;
		else
			throw new Exception("GroupMsg:getMsgCount not initialized properly");
	}

	public MsgUnit[] getMsgUnits() throws Exception {
		// Returns the held array itself, so callers share it with this message.
		if (initialized)
			return msgUnits;
		else
			throw new Exception("GroupMsg:getMsgUnits not initialized properly");
	}

	@Override
	public void sendMsg(DataOutputStream ds) throws Exception {
		if (!initialized)
			throw new Exception("GroupMsg:sendMsg not initialized properly");

		// The count goes first so that recMsg knows how many units to read back.
		ds.writeInt(numOfMsgUnit);
		for (int i = 0; i < numOfMsgUnit; i++) {
			msgUnits[i].sendMsg(ds);
		}
	}

	@Override
	public void recMsg(DataInputStream ds) throws Exception {
		int tmpMsgCount = ds.readInt();

		if (tmpMsgCount < 0)
			throw new Exception("GroupMsg:recMsg invalid number of messages=" + tmpMsgCount);

		// Units are gathered in a list and the fields are assigned only after every unit is read.
		// A failure partway through therefore leaves the earlier count, array and initialized
		// state untouched.
		List<MsgUnit> tmpMsgUnits = new ArrayList<MsgUnit>();

		for (int i = 0; i < tmpMsgCount; i++) {
			MsgUnit tmpMsgUnit = new MsgUnit();
			tmpMsgUnit.recMsg(ds);
			tmpMsgUnits.add(tmpMsgUnit);
		}

		numOfMsgUnit = tmpMsgCount;
		msgUnits = tmpMsgUnits.toArray(new MsgUnit[0]);
		initialized = true;
	}

	@Override
	public void display() {
		if (Log.isLoggingEnabled()) {
			if (initialized) {
				Log.write("%%%%%%%%%Begin of Group Message");
				Log.write("Number of MsgUnits = " + numOfMsgUnit);

				for (int i = 0; i < numOfMsgUnit; i++) {
					msgUnits[i].display();
				}

				Log.write("%%%%%%%%%End of Group Message%%%%%%%%%");
			} else
				Log.write("uninitialized GroupMsg");
		}
	}
}
