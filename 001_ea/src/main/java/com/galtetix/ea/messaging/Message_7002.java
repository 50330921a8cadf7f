/*
 * Inbound message whose body is a single four-byte int, read by recMsg as the agent ID and
 * returned by getAgent_ID. sendMsg writes nothing.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_7002 extends Message {
  private int agent_ID;

  public Message_7002(DataInputStream in) throws Exception {
    super(in);
  }

  @Override
public void recMsg(DataInputStream in) throws Exception {
    try {
      // A short or failed read is logged and rethrown to the caller.
      agent_ID = in.readInt();
    } catch (Exception e) {
      Log.write("Message_7002:",e);
      throw e;
    }

  }

  @Override
public void sendMsg(DataOutputStream out) throws Exception {


  }

  public int getAgent_ID() {
    return agent_ID;
  }

}
