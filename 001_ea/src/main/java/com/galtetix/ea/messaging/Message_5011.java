/*
 * Reply that carries a status, status strings, an origin code, a user name, an agent name, a
 * request id and an optional byte payload. setReturnMessage stores them and calls setSize, and
 * sendMsg writes them in a fixed order with a send timestamp; recMsg reads nothing.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_5011 extends Message {
  private int status;
  private int numInfo;
  private String[] statusInfo;
  private int origin;
  private String userName;
  private int requestId;
  private String agentName;
  private byte[] message;

  public void setReturnMessage(int status, String[] statusInfo, int origin,
                               String userName, String agentName,
                               int requestId, byte[] message)
      throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    this.origin = origin;
    this.userName = userName;
    this.agentName = agentName;
    this.requestId = requestId;
    this.message = message;
    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_5010:", e);
      throw e;
    }
  }

  @Override
public void sendMsg(DataOutputStream out) throws Exception {
    // sending Message for new return
    try {
      out.writeInt(this.status);
      out.writeInt(this.numInfo);
      for (int r = 0; r < this.numInfo; r++)
        out.writeUTF(statusInfo[r]);
      // The timestamp is milliseconds since the epoch, taken when sendMsg runs, not when
      // setReturnMessage stored the values.
      out.writeLong(System.currentTimeMillis());
      out.writeInt(this.origin);
      // userName and agentName must be non-null, since writeUTF throws NullPointerException on
      // null.
      out.writeUTF(this.userName);
      out.writeUTF(this.agentName);
      out.writeInt(this.requestId);
      // A null payload is sent as length 0 with no bytes, so the reader sees the same layout as
      // for an empty array.
      int msgLen = 0;
      if (this.message != null)
        msgLen = this.message.length;
      out.writeInt(msgLen);
      if (this.message != null && msgLen > 0)
        out.write(this.message, 0, msgLen);
    } catch (Exception e) {
      Log.write("Message_5011:", e);
      throw e;
    }
  }

  @Override
public void recMsg(DataInputStream in) throws Exception {

  }

}
