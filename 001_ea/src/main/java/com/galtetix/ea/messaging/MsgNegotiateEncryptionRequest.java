/*
 * Inbound-only request holding one byte. recMsg reads it into wantEncryption, which
 * getWantEncryption returns. sendMsg throws AssertionError, which is an Error rather than an
 * Exception, so the catch (Exception) blocks used elsewhere here do not stop it.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgNegotiateEncryptionRequest extends Message
{
	private byte wantEncryption;
	/**
	 * Sets the field without calling setSize.
	 */
	public MsgNegotiateEncryptionRequest(byte wantEncryption)
	{
		this.wantEncryption = wantEncryption;
		
	}
	
	public MsgNegotiateEncryptionRequest(DataInputStream dataIn) throws Exception
	{
		super(dataIn);
	}

	public void recMsg(DataInputStream dataIn) throws Exception
	{
		try
		{
			this.wantEncryption = dataIn.readByte();
		}
		catch (Exception e)
		{
			Log.write("MsgNegotiateEncryptionRequest:", e);
			throw e;
		}
	}

	/**
	 * Any attempt to send this message ends in AssertionError.
	 */
	public void sendMsg(DataOutputStream dataOut) throws Exception
	{
		//we never send this message.
		throw new AssertionError("Not implemented.");
	}

	public byte getWantEncryption()
	{
		return wantEncryption;
	}
}
