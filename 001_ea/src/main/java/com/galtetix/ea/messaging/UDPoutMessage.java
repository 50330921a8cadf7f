/*
 * Sends a message body as one datagram. sendUDP takes the bytes from getBytes, and send opens a
 * new socket, resolves the host, sends the packet and closes the socket.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPoutMessage extends MsgBody
{
    public UDPoutMessage(String parms) {
          super(parms);
    }    
    
    public void sendUDP(String hostname, int port) throws Exception {
          send(hostname, port, getBytes());
	}

    public void sendMsg(DataOutputStream out) throws Exception {
    }

    public void send(String hostname, int port, byte[] data) throws Exception {
           DatagramSocket socket = null;
           
           try {
               socket = new DatagramSocket();
               // The host is resolved on each call, so an unknown name throws UnknownHostException
               // here.
               InetAddress addr = InetAddress.getByName(hostname);
               DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
               socket.send(packet);               
           } catch(Exception e) {
               Log.write("UDPoutMessage:", e);
               // The socket is closed on both paths: here before the exception is rethrown, and
               // after the try block on success.
               if (socket != null)
                   socket.close();
               throw e;
           }

           socket.close();
    }
}
