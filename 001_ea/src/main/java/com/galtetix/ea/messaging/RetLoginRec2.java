/*
 * Extends the login reply with a failed-attempt count and a timestamp, written as an int and a
 * long after all of RetLoginRec's fields, including its agent records. display renders the
 * timestamp as milliseconds since the epoch through java.util.Date, in the JVM default time zone.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

public class RetLoginRec2 extends RetLoginRec {

	public int failedTimes;
	public long lastLoginTimeStamp;

	public RetLoginRec2() {
	}

	public RetLoginRec2(int status, String statusInfo, int itemNum,
			AgentRec[] items, int failedTimes, long lastLoginTimeStamp)
			throws Exception {
		super(status, statusInfo, itemNum, items);
		this.failedTimes = failedTimes;
		this.lastLoginTimeStamp = lastLoginTimeStamp;
		// Runs again because the parent constructor's call happened before these two fields were
		// assigned.
		setSize();
	}

	public RetLoginRec2(DataInputStream in) throws Exception {
		super(in);
	}

	public void recMsg(DataInputStream in) throws Exception {
		try {
			// The parent's status, text and records must be consumed first, because the two extra
			// fields follow them on the wire.
			super.recMsg(in);
			failedTimes = in.readInt();
			lastLoginTimeStamp = in.readLong();
		} catch (Exception ex) {
			Log.write("RegLoginRec:", ex);
			throw ex;
		}
	}

	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			super.sendMsg(out);
			out.writeInt(failedTimes);
			out.writeLong(lastLoginTimeStamp);
		} catch (Exception ex) {
			Log.write("RegLoginRec:", ex);
			throw ex;
		}
	}

	public void display() {
		super.display();
		if (Log.isLoggingEnabled()) {
			Log.write("Failed times: " + String.valueOf(failedTimes));
			Log.write("Last successful login time: "
					+ new Date(lastLoginTimeStamp).toString());
		}
	}
}
