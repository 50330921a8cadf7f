/*
 * Outbound-only message carrying a single byte that states whether encryption is wanted; calling
 * recMsg on it throws an AssertionError.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

public class Message_1063 extends Message {

	private byte wantEncryption;

	public Message_1063(byte input) {
		wantEncryption = input;
	}
	
	public void recMsg(java.io.DataInputStream in) throws Exception {
		throw new AssertionError("Not implemented.");
	}
	
	public void sendMsg(java.io.DataOutputStream out) throws Exception {
		try {
			out.writeByte(wantEncryption);
		} catch(Exception e) {
			Log.write("Message_1063:",e);
			throw(e);
		}
	}

}
