/*
 * A receive-only status reply that reads one extra byte after RetStatus's fields, exposed through
 * getUseEncryption.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Ret1063 extends RetStatus {
	
	private byte useEncryption;
	@Override
	public void recMsg(DataInputStream in) throws Exception {
		super.recMsg(in);
		try {
			useEncryption = in.readByte();
		}
		catch (Exception e) {
			Log.write("Ret1063:", e);
			throw e;
		}
	}
	@Override
	public void sendMsg(DataOutputStream out) throws Exception {
		// Sending always throws AssertionError, so an instance can be filled only by recMsg.
		throw new AssertionError("Not implemented.");
	}
	public byte getUseEncryption() {
		return useEncryption;
	}
}
