/*
 * Reply that carries only a status and a list of status strings. setReturnMessage stores them and
 * calls setSize; sendMsg writes the status, the count and each string with writeUTF. recMsg reads
 * nothing.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_5009 extends Message {
  private int status;
  private int numInfo;
  private String statusInfo[];

  @Override
public void recMsg(DataInputStream in) throws Exception {

  }

  public void setReturnMessage(int status, String[] statusInfo)
      throws Exception {
    this.status = status;
    // statusInfo must be non-null, and its length becomes the count written.
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_5009:", e);
      throw e;
    }
  }

  @Override
public void sendMsg(DataOutputStream out) throws Exception {
    // sending Message for new return
    try {
      out.writeInt(status);
      out.writeInt(numInfo);
      for (int r = 0; r < numInfo; r++)
        out.writeUTF(statusInfo[r]);
    } catch (Exception e) {
      Log.write("Message_5009:", e);
      throw e;
    }
  }
}
