package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgConnectDB extends Message {

    String m_UserName;
	protected String	m_Passwd;
    String m_ConnetStr;
    byte   m_SavePassword;
    String m_MutatedKey;
    int    m_RotateNumber;
    int    m_EncryptionLevel;
    String mc_Hostname;
    
	public MsgConnectDB(DataInputStream dataIn)
		throws Exception
	{
		super(dataIn);
	}

	public void recMsg(DataInputStream dataIn) throws Exception
	{
		try
		{
			m_UserName    = dataIn.readUTF();
			m_Passwd      = dataIn.readUTF();
			m_ConnetStr   = dataIn.readUTF();
			m_SavePassword= dataIn.readByte();
			m_MutatedKey  = dataIn.readUTF();
			m_RotateNumber= dataIn.readInt();
			m_EncryptionLevel = dataIn.readInt();
			mc_Hostname = dataIn.readUTF();
		}
		catch (Exception e)
		{
			Log.write("MsgConnectDB:", e);
			throw e;
		}
	}

	public void sendMsg(DataOutputStream dataOut) throws Exception
	{
		try
		{
			// For DES encryption, we write the password directly
			// For all other scenarios, write out raw bytes using binary Latin 1 encoding
			
			if(this.m_EncryptionLevel==Encryptor.DES_ENCRYPTION)
			{
				// Send the UserName
				dataOut.writeUTF(m_UserName);
				// Send the password
				dataOut.writeUTF(m_Passwd);
			}else
			{
				// Send the UserName
				dataOut.writeUTF(m_UserName);
			
				byte[] bytes = m_Passwd.getBytes("8859_1");
		
				dataOut.writeShort((short) bytes.length);		// Send the bytes length
				dataOut.write(bytes, 0, bytes.length);			// Send the encrypted password 
			}
			// Send the connection string
			dataOut.writeUTF(m_ConnetStr);
			// Save password on the client
			dataOut.writeByte(m_SavePassword);
			
			// EA mutation follows
			if(this.m_EncryptionLevel==Encryptor.EA_ENCRYPTION)
			{
			 // Send the mutated key
				byte[] bytes = m_MutatedKey.getBytes("8859_1");
			
				dataOut.writeShort((short) bytes.length);
				dataOut.write(bytes, 0, bytes.length);
				// Send out number of rotation
				dataOut.writeInt(m_RotateNumber);	
			}
		}
		catch (Exception e)
		{
			Log.write("MsgConnectDB:", e);
			throw e;
		}
	}

	public String getUserName()
	{
		return m_UserName;
	}

	public String getPasswd()
	{
		return m_Passwd;
	}

	public String getConnectStr()
	{
		return m_ConnetStr;
	}

	public byte getSavePassword()
	{
		return m_SavePassword;
	}

	public void setUserName(String _name)
	{
		m_UserName = _name;
	}

	public void setPasswd(String _pw)
	{
		m_Passwd = _pw;
	}

	public void setConnectStr(String _cn)
	{
		m_ConnetStr = _cn;
	}

	public int getRotateNumber()
	{
		return m_RotateNumber;
	}
	
	public void setRotateNumber(int _rt)
	{
		m_RotateNumber = _rt;
	}
	
	public String getMutatedKey()
	{
		return m_MutatedKey;
	}
	
	public void setMutatedKey(String _mkey)
	{
		m_MutatedKey = _mkey;
	}
	
	public int getEncryptionLevel()
	{
		return m_EncryptionLevel;
	}
	public String getMC_Hostname(){
		return this.mc_Hostname;
	}
}
