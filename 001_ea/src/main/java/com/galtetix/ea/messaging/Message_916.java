/*
 * Answers a query for one agent's stored properties. recMsg reads the agent name. processResponse
 * loads that agent through the persistence coordinator's agent handler and records the status, the
 * status text and the agent through setReturnMessage. sendMsg then writes them. Status is 1 when
 * the load returns null or throws, and the agent fields go on the wire only for status 0.
 * setReturnMessage must run before getSize is read, because it is what calls setSize.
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

/**
 *  Query Agent Properties
 *
 *
 */
public class Message_916 extends Message {
  private int      status;
  private int      numInfo;
  private String[] statusInfo;
  private String   agentName;
  /**
   * Set by setReturnMessage; sendMsg reads it only when status is 0, and processResponse reaches
   * status 0 only with a non-null agent.
   */
  private Agent    agent;


  public Message_916(DataInputStream dis) throws Exception {
    super(dis);
  }


  public void processResponse(MsgHeader MsgH, User user) throws Exception {
    String failureReason    = null;
    Agent  agent            = null;
    
    try {
      IPersistenceHandler persistenceHandler = PersistenceCoordinator.getInstance().getAgentHandler();
      // getAgentName returns the name stored by recMsg, so recMsg has to have run on this instance
      // first.
      agent = (Agent) persistenceHandler.load(getAgentName());
      
      if (agent == null) {
        // A missing agent is not an exception, so it is turned into a localized failure here and
        // the catch below is skipped.
        failureReason = new LocalizedErrorMessage("AGENT_LOAD_FAILED").getError(user);
      }
    }
    catch (Exception exception) {
      Log.write("Exception in Message_916->processResponse:", exception);
      String errorDesc = exception.getMessage();
      // An exception without a message still yields readable text: the localized UNKNOWN text
      // becomes the description inside ERROR_GET_AGENT_PROPERTIES.
      if (errorDesc == null) {
        errorDesc = new LocalizedErrorMessage("UNKNOWN").getError(user);
      }
      LocalizedErrorMessage error = new LocalizedErrorMessage("ERROR_GET_AGENT_PROPERTIES", errorDesc);
      failureReason = error.getError(user);
    }

    if (failureReason != null) {
      // The agent passed here may be null; that is harmless because sendMsg skips the agent fields
      // for status 1.
      setReturnMessage(1, new String[] {failureReason}, agent);
    } else {
      setReturnMessage(0, new String[] {""}, agent);
    }

    // Negating the type marks the header as the reply to the same request, so a type of t goes
    // back as -t.
    MsgH.msgType = -MsgH.msgType;
    // getSize is valid here only because setReturnMessage has just called setSize on the new
    // fields.
    MsgH.msgLen  = getSize();
  }


  // Read the request: the name of the agent to query
  public void recMsg(DataInputStream dis) throws Exception {
    try {
      this.agentName            = dis.readUTF();         
    }
    catch (Exception exception) {
      Log.write("Message_916:", exception);
      throw exception;
    }
  }


  // Set the values for the "Response" message which will be sent to a client
  public void setReturnMessage(int status, String[] statusInfo, Agent agent) throws Exception {
    this.status      = status;
    // sendMsg loops over numInfo, so it must equal the array length; a one-element array gives one
    // status string.
    this.numInfo     = statusInfo.length;
    this.statusInfo  = statusInfo;
    this.agent       = agent;

    try {
      // setSize has to follow the field assignments so the size it computes covers the new status
      // text and agent.
      setSize();
    }
    catch (Exception exception) {
      Log.write("Message_916:", exception);
      throw exception;
    }
  }


  public void sendMsg(DataOutputStream dos) throws Exception {
    try {
      // Wire order: status int, count int, count UTF strings, then for status 0 the agent fields
      // in this fixed sequence, which the client must read in the same order; writeUTF throws on a
      // null string.
      dos.writeInt(status);
      dos.writeInt(numInfo);
      for (int i = 0; i < numInfo; i++) {
        dos.writeUTF(statusInfo[i]);
      }

      if (status == 0) {
          
        dos.writeUTF(agent.getDescription());         
        dos.writeByte(agent.getAgentType());
        dos.writeByte(agent.getProtocol());
        dos.writeUTF(agent.getHostname());
        dos.writeInt(agent.getPort());
        dos.writeByte(agent.getDatabaseType());
        dos.writeUTF(agent.getDMVersion());
        dos.writeByte(agent.getSourceOrTarget());
        dos.writeUTF(agent.getDefaultDatabase());
        dos.writeUTF(agent.getDefaultDatabaseLogin());
        dos.writeUTF(agent.getDefaultDatabasePassword());
        dos.writeByte(agent.getConcurrentConfiguration());
      }
    }
    catch (Exception exception) {
      Log.write("Message_916:", exception);
      throw exception;
    }
  }


  public String getAgentName() {
    return agentName;
  }

   
}
