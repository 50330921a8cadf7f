/*
 * Wraps one received datagram. The bytes come either from an array or from a socket read; they are
 * wrapped in a data stream and the header is read from it at once. Subclasses then read their body
 * from the same stream, which already sits past the header. Constructor failures are logged but
 * not thrown, so the header or the stream can be left null.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPinMessage extends Message
{
    byte[] m_Data;
    UDPHeader m_Header;
    DataInputStream m_DataInputStream;
    DatagramPacket m_Packet=null;

    public UDPinMessage(byte[] data) {
        try {
            m_Data=data;
            m_DataInputStream=createInputStream(m_Data);
            m_Header=createHeader(m_DataInputStream);
        } catch (Exception ex) {
            Log.write("Exception in receiving data:",ex);
        }
    }

    public UDPinMessage(DatagramSocket socket) {
        try {
            receive(socket);
            m_DataInputStream=createInputStream(m_Data);
            m_Header=createHeader(m_DataInputStream);
        } catch (Exception ex) {
            Log.write("Exception in receiving data:",ex);
        }
    }

    /**
      * Creates the raw byte array buffer to store the data.
      */
    public void receive(DatagramSocket socket) throws Exception {
           // DatagramSocket.receive cuts datagrams longer than MAXIMUM_MESSAGE_SIZE to that size.
           byte[] inABuf= new byte[UDPConstant.MAXIMUM_MESSAGE_SIZE];
           m_Packet = new DatagramPacket(inABuf, inABuf.length);
           socket.receive(m_Packet);
           int length = m_Packet.getLength();
           // An empty datagram leaves m_Data null. createInputStream then returns null, and the
           // header read fails inside the constructor's catch.
           if(length<=0)
             return;
           m_Data = new byte[length];
           // Copying into an exact-length array lets getDataLen report the datagram's size rather
           // than the buffer's.
           System.arraycopy(inABuf,0,m_Data,0,length);
    }

    public DataInputStream createInputStream(byte[] data) {
        if(data==null)
          return null;
        else
          return new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
    }

    public UDPHeader getHeader() {
        return m_Header;
    }

    public UDPHeader createHeader(DataInputStream in) throws Exception {
        return new UDPHeader(in);
    }

    public int getDataLen() {
        if(m_Data==null)
          return 0;
        return m_Data.length;
    }

    public byte[] getData() {
        return m_Data;
    }

    public DataInputStream getInputStream() {
        return m_DataInputStream;
    }

    public void recMsg(DataInputStream in) throws Exception {
    }

    public void sendMsg(DataOutputStream out) throws Exception {
    }

    /**
     * m_Packet is set only by receive, so the sender methods need the socket constructor; on a
     * message built from a byte array they throw NullPointerException.
     */
    public String getSenderAddress() {
        return m_Packet.getAddress().getHostAddress();
    }
    
    public String getSenderHostname() {
        return m_Packet.getAddress().getHostName();
    }

    public int getSenderPort() {
        return m_Packet.getPort();
    }


}
