/*
 * Holds the fixed header that starts each datagram: two lengths, a version, a message ID, an
 * initiator type, two instance-and-timestamp pairs and sixteen ID bytes. It is built either from
 * values or by reading those values off a stream in that order, and its getters expose them.
 * UDPinMessage reads the header first, which leaves its stream at the start of the body.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;

public class UDPHeader 
{
    int m_MessageLength;
    int m_HeaderLength;
    int m_HeaderVersion;
    int m_MessageID;
    int m_InitiatorType;
    int m_ASInstance;
    long m_ASTimeStamp;
    int m_AgentInstance;
    long m_AgentTimeStamp;
    byte[] m_EncryptedID;

    public UDPHeader() {
    }

    public UDPHeader(int messageLength,
                     int headerLength,
                     int headerVersion,
                     int messageID,
                     int initiatorType,
                     int asInstance,
                     long asTimeStamp,
                     int agentInstance,
                     long agentTimeStamp,
                     byte[] encryptedID) {
        m_MessageLength=messageLength;
        m_HeaderLength=headerLength;
        m_HeaderVersion=headerVersion;
        m_MessageID=messageID;
        m_InitiatorType=initiatorType;
        m_ASInstance=asInstance;
        m_ASTimeStamp=asTimeStamp;        
        m_AgentInstance=agentInstance;
        m_AgentTimeStamp=agentTimeStamp;
        // The caller's array is stored as given rather than copied, so later changes to it show
        // through getEncryptedID.
        m_EncryptedID=encryptedID;
    }

    /**
      * Constructs the header from the input stream.
      */
    public UDPHeader(DataInputStream in) throws Exception{
        try {
            m_MessageLength=in.readInt();
            m_HeaderLength=in.readInt();
            m_HeaderVersion=in.readInt();
            m_MessageID=in.readInt();
            m_InitiatorType=in.readInt();
            m_ASInstance=in.readInt();
            m_ASTimeStamp=in.readLong();
            m_AgentInstance=in.readInt();
            m_AgentTimeStamp=in.readLong();
            // The ID length is fixed at sixteen bytes, whatever the header length field says;
            // together with the ints and longs above, the read takes 60 bytes.
            m_EncryptedID=new byte[16];
            for (int i = 0; i < m_EncryptedID.length; ++i) {
                m_EncryptedID[i] = in.readByte();
            } 
        } catch(Exception e) {
            // A short datagram ends in EOFException and a null stream in NullPointerException;
            // both are logged and rethrown.
            Log.write("UDPHeader exception:", e);
            throw e;
        }
    }

    public int getMessageLength() {
        return m_MessageLength;
    }

    public int getHeaderLength() {
        return m_HeaderLength;
    }

    public int getHeaderVersion() {
        return m_HeaderVersion;
    }

    public int getMessageID() {
        return m_MessageID;
    }

    public int getInitiatorType() {
        return m_InitiatorType;
    }

    public int getASInstance() {
        return m_ASInstance;
    }

    public long getASTimeStamp() {
        return m_ASTimeStamp;
    }

    public int getAgentInstance() {
        return m_AgentInstance;
    }

    public long getAgentTimeStamp() {
        return m_AgentTimeStamp;
    }

    public byte[] getEncryptedID() {
        return m_EncryptedID;
    }    
}
