/*
 * Answers a request for the full agent list. processResponse fetches every agent from the
 * persistence agent handler, sorts them by name ignoring case, and stores them with a status
 * through setReturnMessage. sendMsg then writes the status, the messages and, on success, one
 * fixed-order record per agent. The request has no body, so recMsg reads nothing. A null list from
 * the handler is replaced by an empty array, and an exception gives status 1 with no agent
 * records.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class Message_913 extends Message {

  // Instance Attributes.

  private int status;
  private int numInfo;
  private String[] statusInfo;
  /**
   * Agents to send; sendMsg writes them only when status is 0.
   */
  private Agent[] agents;

  // Public Methods.

  public Message_913(DataInputStream din) throws Exception {
    super(din);
  }

  public void processResponse(MsgHeader msgH, User user) throws Exception {
    String failureReason = null;
    Agent[] agentList = new Agent[0];

    try {
      IPersistenceHandler agentHandler =
          PersistenceCoordinator.getInstance().getAgentHandler();
      agentList = (Agent[]) agentHandler.list();
      if (agentList != null) {
        // The sort ignores case, e.g. "beta" comes before "Gamma" because compareToIgnoreCase
        // compares 'b' with 'g' rather than 'b' with 'G'.
        Arrays.sort(agentList, new Comparator() {
              public int compare(Object o1, Object o2) {
                Agent u1 = (Agent) o1;
                Agent u2 = (Agent) o2;
                return u1.getAgentName().compareToIgnoreCase(u2.getAgentName());
              }

              // Equality here is identity only: a comparator equals nothing but itself.
              public boolean equals(Object obj) {
                if (this == obj) {
                  return true;
                }
                return false;
              }
            }
        );
      } else {
        agentList = new Agent[0];
      }
    } catch (Exception e) {
      // The error is logged and then wrapped as ERROR_GET_AGENT_LIST for the reply.
      Log.write("Exception in TCPMessageServer->handleGetAgentList:", e);
      String error = e.getMessage();
      if (error == null) {
        error =
            (new LocalizedErrorMessage("UNKNOWN")).getError(user);
      }
      LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_GET_AGENT_LIST", error);
      failureReason = message.getError(user);
    }

    // On failure an empty agent array is stored; since status is 1, sendMsg writes no agent
    // section at all.
    if (failureReason != null) {
      setReturnMessage(1, new String[] {failureReason}, new Agent[0]);
    } else {
      setReturnMessage(0, new String[] {""}, agentList);
    }

    // The reply header carries the negated request type and the size set by setSize.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();
  }

  /**
   * The request carries no fields, so nothing is read.
   */
  public void recMsg(DataInputStream din) throws Exception {

  }

  public void setReturnMessage(int status, String[] statusInfo,
                               Agent[] agents)
      throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    this.agents = agents;

    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_913:", e);
      throw e;
    }
  }

  public void sendMsg(DataOutputStream dout) throws Exception {
    try {
      dout.writeInt(status);
      dout.writeInt(numInfo);

      for (int i = 0; i < numInfo; i++) {
        dout.writeUTF(statusInfo[i]);
      }

      // Agent records follow only on success, after a count. The reader on the other side must
      // consume the fields in exactly this order. DataOutputStream.writeUTF throws on a null
      // string, and that error is logged and rethrown below.
      if (status == 0) {
        dout.writeInt(agents.length);
        for (int i = 0; i < agents.length; i++) {
          dout.writeUTF(agents[i].getAgentName());
          dout.writeUTF(agents[i].getDescription());
          dout.writeByte(agents[i].getAgentType());
          dout.writeByte(agents[i].getProtocol());
          dout.writeUTF(agents[i].getHostname());
          dout.writeInt(agents[i].getPort());
          dout.writeByte(agents[i].getDatabaseType());
          dout.writeUTF(agents[i].getDMVersion());
          dout.writeByte(agents[i].getSourceOrTarget());
          dout.writeUTF(agents[i].getDefaultDatabase());
          dout.writeUTF(agents[i].getDefaultDatabaseLogin());
          dout.writeUTF(agents[i].getDefaultDatabasePassword());
          dout.writeUTF(agents[i].getCreatedBy());
          // The two timestamps go out as 8-byte longs, each one after the name of who created or
          // last modified the agent.
          dout.writeLong(agents[i].getTimeCreated());
          dout.writeUTF(agents[i].getLastModifiedBy());
          dout.writeLong(agents[i].getTimeLastModified());
          dout.writeByte(agents[i].getConcurrentConfiguration());
        }
      }
    } catch (Exception e) {
      Log.write("Message_913:", e);
      throw e;
    }
  }

}
