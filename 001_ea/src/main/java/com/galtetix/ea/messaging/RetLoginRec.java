/*
 * A login reply holding an int status, a status text and agent records, sent as status, text,
 * count, then each AgentRec in order. The sending constructor copies the first itemNum entries of
 * the given array into a new one. recMsg rejects a negative count and builds items with exactly
 * itemNum entries, so sendMsg and display can index up to itemNum.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.LocalizedException;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RetLoginRec extends Message {

	public int status;
	public String statusInfo;
	public int itemNum;
	public AgentRec[] items;

	public RetLoginRec() {
	}

	public RetLoginRec(int status, String statusInfo, int itemNum,
			AgentRec[] items) throws Exception {
		this.status = status;
		this.statusInfo = statusInfo;
		this.itemNum = itemNum;

		// Example: itemNum 2 with a three-element array copies elements 0 and 1, while itemNum 4
		// would throw ArrayIndexOutOfBoundsException. itemNum 0 skips the loop, so the array is
		// never read.
		this.items = new AgentRec[itemNum];
		for (int i = 0; i < itemNum; i++) {
			this.items[i] = items[i];
		}
		setSize();
	}

	public RetLoginRec(DataInputStream in) throws Exception {
		super(in);
	}

	public void recMsg(DataInputStream in) throws Exception {
		try {
			this.status = in.readInt();
			this.statusInfo = in.readUTF();
			this.itemNum = in.readInt();
			if (itemNum < 0)
				throw new LocalizedException("INVALID_MESSAGE_COUNT",
					Integer.toString(itemNum));
			List<AgentRec> list = new ArrayList<>();
			for (int i = 0; i < itemNum; i++) {
				list.add(new AgentRec(in));
			}
			this.items = list.toArray(new AgentRec[list.size()]);
		} catch (Exception ex) {
			Log.write("RegLoginRec:", ex);
			throw ex;
		}
	}

	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			out.writeInt(status);
			out.writeUTF(statusInfo);
			out.writeInt(itemNum);
			for (int i = 0; i < itemNum; i++) {
				items[i].sendMsg(out);
			}
		} catch (Exception ex) {
			Log.write("RegLoginRec:", ex);
			throw ex;
		}

	}

	public void display() {
		// When logging is off, nothing is written, not even the agent records.
		if (!Log.isLoggingEnabled())
			return;
		Log.write(String.valueOf(status));
		Log.write(statusInfo);
		Log.write(String.valueOf(itemNum));
		for (int i = 0; i < itemNum; i++) {
			items[i].display();
		}
	}
}
