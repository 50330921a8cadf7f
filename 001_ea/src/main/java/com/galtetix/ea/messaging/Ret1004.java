/*
 * A status reply that appends a capabilities string and a one-byte config value after the fields
 * RetStatus handles.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Ret1004 extends RetStatus {
	
	private String capabilities;
	private byte concurentConfig;
	public Ret1004(DataInputStream in) throws Exception {
		super(in);
	}
	/**
	 * The parent's fields come first on the wire, so the super call must run before these reads.
	 * sendMsg keeps the same order.
	 */
	public void recMsg(DataInputStream in) throws Exception {
		super.recMsg(in);
		try {
			capabilities = in.readUTF();
			concurentConfig = in.readByte();
		}
		catch (Exception e) {
			Log.write("Ret1004:", e);
			throw e;
		}
	}
	public void sendMsg(DataOutputStream out) throws Exception {
		super.sendMsg(out);
		try {
			out.writeUTF(capabilities);
			out.writeByte(concurentConfig);
	    }
	    catch (Exception e) {
		    Log.write("Ret1004:", e);
		    throw e;
	    }
	}
}
