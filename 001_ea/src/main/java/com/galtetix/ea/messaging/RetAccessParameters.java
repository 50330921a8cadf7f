/*
 * A status reply that also carries a database id, user name, password and four flag bytes, but
 * only when the status is 0. recMsg and sendMsg both test getStatus() after the parent's fields,
 * so a non-zero status sends and expects the status fields alone and leaves the extra fields
 * untouched. display masks a set password with asterisks and prints null when none is set.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RetAccessParameters extends RetStatus
{
	public String m_DBid;
	public String m_DBUserName;
	public String m_DBPassword;
	public byte m_ShowParams;
	public byte m_WriteProtectedParams;
	public byte m_SavePwd;
	public byte m_Reserved;

	public RetAccessParameters()
	{}
	public RetAccessParameters(int Status, String StatusInfo,
			String DBid, String DBUser, String Password, byte ShowParams,
			byte WriteProtectedParams, byte SavePwd, byte Reserved) throws Exception
	{
		super(Status, StatusInfo);
		m_DBid = DBid;
		m_DBUserName = DBUser;
		m_DBPassword = Password;
		m_ShowParams = ShowParams;
		m_WriteProtectedParams = WriteProtectedParams;
		m_SavePwd = SavePwd;
		m_Reserved = Reserved;
		try {
			setSize();
		}
		catch (Exception e) {
			Log.write("RetAccessParameters:", e);
			throw e;
		}
	}
	public RetAccessParameters(DataInputStream in) throws Exception {
		super(in);
	}

	/**
	 * Returns null without calling the parent's setSize while no database id is set.
	 */
	public byte[] setSize() throws Exception
	{
		if ( m_DBid == null ) {
			return null;
		}
		return super.setSize();
	}
	@Override
	public void recMsg(DataInputStream in) throws Exception
	{
		try {
			super.recMsg(in);
			// Reader and writer must apply the same test. With status 0, the three strings and
			// four bytes follow in this order; with any other status, nothing more is read.
			if ( getStatus() == 0 ) {
				m_DBid=in.readUTF();
				m_DBUserName=in.readUTF();
				m_DBPassword=in.readUTF();
				m_ShowParams=in.readByte();
				m_WriteProtectedParams=in.readByte();
				m_SavePwd=in.readByte();
				m_Reserved=in.readByte();
			}
		}
		catch (Exception e) {
			Log.write("RetAccessParameters:", e);
			throw e;
		}
	}
	public void sendMsg(DataOutputStream out) throws Exception
	{
		try {
			super.sendMsg(out);
			if ( getStatus() == 0 ) {
				// With status 0, all three strings must be non-null, because writeUTF rejects
				// null.
				out.writeUTF(m_DBid);
				out.writeUTF(m_DBUserName);
				out.writeUTF(m_DBPassword);
				out.writeByte(m_ShowParams);
				out.writeByte(m_WriteProtectedParams);
				out.writeByte(m_SavePwd);
				out.writeByte(m_Reserved);
			}
		}
		catch (Exception e) {
			Log.write("RetAccessParameters:", e);
			throw e;
		}
	}

	public void display() {
		super.display();
		if (Log.isLoggingEnabled()) {
			Log.write("*** RetAccessParameters ***");
			Log.write("DB id: "+m_DBid);
			Log.write("DB user name: "+m_DBUserName);
			// For example, any password, even an empty one, logs as "********", and an unset
			// password logs as "null".
			Log.write("DB password: "+(m_DBPassword != null ? "********" : null));
			Log.write("Show parameters: "+String.valueOf(m_ShowParams));
			Log.write("Write-protected password: "+String.valueOf(m_WriteProtectedParams));
			Log.write("Save password: "+String.valueOf(m_SavePwd));
			Log.write("Reserved byte: "+String.valueOf(m_Reserved));
		}
	}
}
