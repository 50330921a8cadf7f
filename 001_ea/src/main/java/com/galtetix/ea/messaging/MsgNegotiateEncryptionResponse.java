/*
 * Outbound-only reply. sendMsg writes the status as four bytes followed by the useEncryption byte,
 * five bytes in all. recMsg throws AssertionError, so this type cannot be read from a stream. The
 * two-argument constructor stores both values without calling setSize.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgNegotiateEncryptionResponse extends Message
{
	private int status;
	private byte useEncryption;
	public MsgNegotiateEncryptionResponse(int status, byte useEncryption)
	{
		this.status = status;
		this.useEncryption = useEncryption;
	}
	
	public MsgNegotiateEncryptionResponse(DataInputStream dataIn) throws Exception
	{
		super(dataIn);
	}

	/**
	 * An AssertionError is not caught by catch (Exception), so reading this message type
	 * propagates as an Error.
	 */
	public void recMsg(DataInputStream dataIn) throws Exception
	{
		//we don't receive this message.
		throw new AssertionError("Not implemented.");
	}

	public void sendMsg(DataOutputStream dataOut) throws Exception
	{
		try
		{
			dataOut.writeInt(status);
			dataOut.writeByte(useEncryption);
		}
		catch (Exception e)
		{
			Log.write("MsgNegotiateEncryptionResponse:", e);
			throw e;
		}
	}

}
