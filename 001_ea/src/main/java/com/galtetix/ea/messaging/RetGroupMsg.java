/*
 * A status reply followed by a nested GroupMsg. recMsg parses the status fields and then the whole
 * group from the same stream.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;

public class RetGroupMsg extends RetStatus {

	protected GroupMsg m_GroupMsg;

	public RetGroupMsg()
	{}
	public RetGroupMsg(DataInputStream in) throws Exception
	{
            super(in);
	}

	@Override
	public void recMsg(DataInputStream in) throws Exception
	{
		try {
			super.recMsg(in);
			m_GroupMsg = new GroupMsg();
			m_GroupMsg.recMsg(in);
		}
		catch (Exception e) {
			Log.write("RetGroupMsg:", e);
			throw e;
		}
	}
	/**
	 * Valid only after recMsg has created the group; until then m_GroupMsg is null.
	 */
	public MsgUnit[] getMsgUnits() throws Exception {
		return m_GroupMsg.getMsgUnits();
	}
}
