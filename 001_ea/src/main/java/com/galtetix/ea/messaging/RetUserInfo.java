/*
 * Carries a status, its text and a user record of five strings and an access byte, written in a
 * fixed order by sendMsg and read back by recMsg. The full constructor sets every field before
 * calling setSize.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Return user information.
 *
 */
public class RetUserInfo extends Message
{
	public int m_Status;
	public String m_StatusInfo;
	public String m_UserName;
	public String m_CurPassword;
	public String m_UserFullName;
	public String m_UserRole;
	public String m_UserDescription;
	public byte m_AccessManager;

	public RetUserInfo()	{
	}

	public RetUserInfo(int Status,
			String statusInfo,
			String userName,
			String curPassword,
			String userFullName,
			String userRole,
			String userDescription,
			byte accessManager) throws Exception
	{
		m_Status= Status;
		m_StatusInfo= statusInfo;
		m_UserName= userName;
		m_CurPassword= curPassword;
		m_UserFullName= userFullName;
		m_UserRole= userRole;
		m_UserDescription= userDescription;
		m_AccessManager= accessManager;

		try {
			setSize();
		}
		catch(Exception e) {
			Log.write("RetUserInfo:", e);
			throw e;
		}
	}

	public RetUserInfo(DataInputStream in) throws Exception	{
		super(in);
	}

	public void recMsg(DataInputStream in) throws Exception	{
		try	{
			m_Status= in.readInt();
			m_StatusInfo= in.readUTF();
			// The user fields are read only when the status is 0. For any other status, reading
			// stops after the status text and those fields keep their earlier values.
			if(m_Status == 0)	{
				m_UserName= in.readUTF();
				m_CurPassword= in.readUTF();
				m_UserFullName= in.readUTF();
				m_UserRole= in.readUTF();
				m_UserDescription= in.readUTF();
				m_AccessManager= in.readByte();
			}
		}
		catch(Exception e)	{
			Log.write("RetUserInfo:", e);
			throw e;
		}
	}

	public void sendMsg(DataOutputStream out) throws Exception	{
		try	{
			out.writeInt(m_Status);
			out.writeUTF(m_StatusInfo);
			// Every string is written whatever the status. writeUTF throws NullPointerException on
			// a null string, so all six strings must be set before sending.
			out.writeUTF(m_UserName);
			out.writeUTF(m_CurPassword);
			out.writeUTF(m_UserFullName);
			out.writeUTF(m_UserRole);
			out.writeUTF(m_UserDescription);
			out.writeByte(m_AccessManager);
		}
		catch(Exception e)	{
			Log.write("RetUserInfo:", e);
			throw e;
		}
	}

	public void display(){
	 super.display();
	 if(Log.isLoggingEnabled()){
			Log.write("RetUserInfo: Status "+m_Status+" ["+m_StatusInfo+"].");
	 }
	}
}
