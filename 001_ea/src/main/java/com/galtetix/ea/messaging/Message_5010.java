/*
 * Reply that carries a status and status strings and, on success, an agent host, a port and a text
 * message. setReturnMessage stores the values and calls setSize, and sendMsg writes them; recMsg
 * reads nothing.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_5010 extends Message {
  private int status;
  private int numInfo;
  private String statusInfo[];
  private String agentHostName;
  private int agentPort;
  private String message;

  @Override
public void recMsg(DataInputStream in) throws Exception {

  }

  public void setReturnMessage(int status, String[] statusInfo,
                               String agentHostName, int agentPort,
                               String message)
    throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    this.agentHostName = agentHostName;
    this.agentPort = agentPort;
    // A null message becomes "" because writeUTF throws NullPointerException on null.
    if (message == null)
      this.message = "";
    else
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
      out.writeInt(status);
      out.writeInt(numInfo);
      for (int r = 0; r < numInfo; r++)
        out.writeUTF(statusInfo[r]);
      // The agent host, port and message are sent only for status 0; any other status ends the
      // reply after the strings.
      if (status == 0) {
        out.writeUTF(agentHostName);
        out.writeInt(agentPort);
        out.writeUTF(message);
      }
    } catch (Exception e) {
      Log.write("Message_5010:", e);
      throw e;
    }
  }
}
