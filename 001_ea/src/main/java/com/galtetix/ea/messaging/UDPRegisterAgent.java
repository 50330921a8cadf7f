/*
 * Parses an agent registration datagram. The base class reads the header during construction, then
 * recvUDP reads the body fields from the same stream in a fixed order, and the getters expose
 * them. Construction must come before recvUDP so that the stream sits just after the header.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.net.DatagramSocket;

public class UDPRegisterAgent extends UDPinMessage
{
    String m_Description;
    String m_HostName;
    int m_AgentPort;
    byte m_AgentType;
    String m_Platform;
    String m_DatabaseType;
    String m_Version;
    String m_DatabaseName;
    String m_DBLogin;
    int m_EnginePort;
    String ExpiryDate;
    
    public UDPRegisterAgent(byte[] data) {
        super(data);
    }

    public UDPRegisterAgent(DatagramSocket socket) {
        super(socket);
    }

    /**
      * Reads the message body from the received data.
      */
    public void recvUDP() throws Exception {
        // If the base constructor failed, m_DataInputStream may be null, and the read then fails
        // with a NullPointerException that recMsg logs and rethrows.
        recMsg(m_DataInputStream);
    }    
    
    public void recMsg(DataInputStream in) throws Exception {
        try {
            m_Description = in.readUTF();
            m_HostName = in.readUTF();
            // The ints and the byte are read in binary between the UTF strings, so the sender must
            // match this order and these widths exactly.
            m_AgentPort = in.readInt();
            m_AgentType = in.readByte();
            m_Platform = in.readUTF();
            m_DatabaseType = in.readUTF();
            m_Version = in.readUTF();
            m_DatabaseName = in.readUTF();
            m_DBLogin = in.readUTF();
	    m_EnginePort = in.readInt();
	    ExpiryDate = in.readUTF();
            
        } catch (Exception ex) {
            Log.write("UDPRegisterAgent:", ex);
            // A short read leaves the remaining fields unset.
            throw ex;
        }
    }    

    public String getDescription() {
        return m_Description;
    }

    public String getAgentHostName() {
        return m_HostName;
    }

    public int getAgentPort() {
        return m_AgentPort;
    }

    public byte getAgentType() {
        return m_AgentType;
    }

       public String getPlatform() {
        return m_Platform;
    }

    public String getDatabaseType() {
        return m_DatabaseType;
    }

    public String getVersion() {
        return m_Version;
    }

    public String getDatabaseName() {
        return m_DatabaseName;
    }

    public String getDBLogin() {
        return m_DBLogin;
    }

    public int getEnginePort() {
        return m_EnginePort;
    }

    public String getExpiryDate() {
	return ExpiryDate;
    }
}
