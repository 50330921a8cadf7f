/*
 * Answers a query for agent access settings filtered by user name, by agent name, or by both.
 * recMsg reads an encoded, encrypted user name and a plain agent name. processResponse picks a
 * branch by which names are blank and fills two index-aligned arrays, user names and AgentAccess
 * entries. It then encrypts every non-null name and stores the result with a status through
 * setReturnMessage. sendMsg writes only the positions whose access entry is non-null, with a count
 * before them.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 *  Query Agent Connections
 *
 *
 */
public class Message_917 extends Message {
  private int           status;
  private int           numInfo;
  private String[]      statusInfo;
  
  private String        userName;
  private String        agentName;
  
  // userNames is separate from accessParameters.UserName to accommodate
  // one-to-many associations from user to agent access, null entries allowed
  private String[]      userNames;
  /**
   * Index i pairs with userNames[i]; a null entry means that user has no access record and is left
   * out of the reply.
   */
  private AgentAccess[] accessParameters;


  public Message_917(DataInputStream dis) throws Exception {
    super(dis);
  }

  /**
   * Failures in any branch become status 1 with localized text, while the arrays built so far are
   * still sent.
   */
  public void processResponse(MsgHeader MsgH, User user) throws Exception {
    String        failureReason    = null;
    // Both arrays start empty so the encryption loop and sendMsg see zero entries if an exception
    // stops the work before a branch assigns them.
    String[]      userNames        = new String[0];
    AgentAccess[] agentAccessList  = new AgentAccess[0];

    try {
      String userName = getUserName();
      String agentName= getAgentName();

      ConnectionManager connectionManager = ConnectionManager.getInstance();  
      if (connectionManager.isVirtualMode()) {
        // In virtual mode only an exactly empty or null name is replaced; a name of spaces is not,
        // yet the trimmed checks below still treat it as blank.
        if (userName == null || userName.length() == 0) {
          userName = connectionManager.getVirtualUserName();
        }
      }
    
      // query wildcard logic
      if ((userName == null || userName.trim().length() == 0) &&
          (agentName == null || agentName.trim().length() == 0)) {
        // blank for both means ALL
        // so return an empty list
        agentAccessList = new AgentAccess[]{};
      }    
      else if (userName == null || userName.trim().length() == 0) {
        IPersistenceHandler persistenceHandler =
                                PersistenceCoordinator.getInstance().getAgentHandler();
        // Agent-only query: one slot per user returned by userList, so an agent with users a and b
        // yields names [a, b]; getAgentAccess may return null, and sendMsg then drops that slot.
        Agent agent      = (Agent)persistenceHandler.load(agentName);
        User[]   userList = agent.userList();
        userNames = new String[userList.length];
        agentAccessList = new AgentAccess[userList.length];
        for (int i=0; i < userList.length; i++) {
          User userItem = userList[i];
          userNames[i] = userItem.getUsername();   
          agentAccessList[i] = userItem.getAgentAccess(agentName);
        }
      }
      else if (agentName == null || agentName.trim().length() == 0) {
        // fetch from user by get agents
        User loadUser    = null;      
        IPersistenceHandler persistenceHandler =
                                PersistenceCoordinator.getInstance().getUserHandler();
        // If the user handler is null, loadUser stays null and the query is reported as
        // USER_NOT_EXIST.
        if (persistenceHandler != null) {
          loadUser = (User)persistenceHandler.load(userName);
        }

        if (loadUser == null) {
          failureReason = new LocalizedErrorMessage("USER_NOT_EXIST", userName).getError(user);
        }
        if (loadUser != null) {
          Agent[]           agentList      = loadUser.agentList();
          ArrayList agentAccesses  = new ArrayList();
          for (int i = 0; i < agentList.length; i++) {
            Agent agent = agentList[i];
            // Null agents in the user's list are skipped, so the result arrays can be shorter than
            // agentList.
            if (agent != null) {
              agentAccesses.add(loadUser.getAgentAccess(agent.getAgentName()));    
            } 
          }
          agentAccessList = new AgentAccess[agentAccesses.size()];
          userNames = new String[agentAccesses.size()];
          if (agentAccesses.size() > 0) {
            for (int i = 0; i < agentAccesses.size(); i++) {
              agentAccessList[i] = (AgentAccess) agentAccesses.get(i);
              userNames[i] = userName;
            }
          }
          else {
            // With no accesses found, the single user name has no matching access slot, so sendMsg
            // writes a count of zero and never writes the name.
            userNames = new String[1];
            userNames[0] = userName;
            agentAccessList = new AgentAccess[0];
          }
        }
      }
      else {
        // fetch for specific users to specific agent
        String userNameDecoded = userName;
        User loadUser = null;      
        IPersistenceHandler persistenceHandler =
                                PersistenceCoordinator.getInstance().getUserHandler();
        if (persistenceHandler != null) {
            loadUser = (User)persistenceHandler.load(userNameDecoded);                        
        }
          
        persistenceHandler = PersistenceCoordinator.getInstance().getAgentHandler();
        // The loaded agent is not kept; any exception the load throws lands in the catch below and
        // overrides the failure reason.
        persistenceHandler.load(agentName);
          
        if (loadUser == null) {
          failureReason = new LocalizedErrorMessage("USER_NOT_EXIST", userName).getError(user);
        }
        if (loadUser != null) {
          userNames = new String[1];
          userNames[0] = userName;
          // A one-slot array is created before the lookup, so when the access is missing the slot
          // stays null and the user's own localized message becomes the failure.
          agentAccessList = new AgentAccess[1];
          AgentAccess agentAccess = loadUser.getAgentAccess(agentName);
          if (agentAccess == null) {
            failureReason = loadUser.getLocalizedErrorMessage(user);                
          }
          else {
            agentAccessList[0] = agentAccess;
          }
            
        }
      }

    }   
    catch (Exception exception) {
      Log.write("Exception in Message_917->processResponse:", exception);
      String errorDesc = exception.getMessage();
      if (errorDesc == null) {
        errorDesc = new LocalizedErrorMessage("UNKNOWN").getError(user);
      }
      LocalizedErrorMessage error = new LocalizedErrorMessage("ERROR_GET_AGENT_CONNECTION_PROPERTIES", errorDesc);
      // The catch sets failureReason unconditionally, replacing any failure already set in a
      // branch.
      failureReason = error.getError(user);
    }

    // encrypt user id
    for (int i = 0; i < userNames.length; i++) {
      if (userNames[i] != null) {
          userNames[i] = Encryptor.encryptAndEncode(userNames[i]);
      }
    }    

    if (failureReason != null) {
      setReturnMessage(1, new String[] {failureReason},
                       userNames, agentAccessList);
    } else {
      setReturnMessage(0, new String[] {""},
                       userNames, agentAccessList);
    }

    MsgH.msgType = -MsgH.msgType;
    MsgH.msgLen  = getSize();
  }




  // Read the request: the encrypted user name and the agent name
  public void recMsg(DataInputStream dis) throws Exception {
    try {
      // The user name arrives encoded and encrypted and is decoded before use; the reply encrypts
      // names again with encryptAndEncode.
      this.userName             = Encryptor.decodeAndDecrypt(dis.readUTF());
      this.agentName            = dis.readUTF();
    }
    catch (Exception exception) {
      Log.write("Message_917:", exception);
      throw exception;
    }
  }


  // Set the values for the "Response" message which will be sent to a client
  public void setReturnMessage(int status, String[] statusInfo, 
                               String[] userNames,
                               AgentAccess[] accessParameters) throws Exception {
    this.status            = status;
    this.numInfo           = statusInfo.length;
    this.statusInfo        = statusInfo;
    // Both arrays must have the same length as far as sendMsg reads them, since it indexes
    // userNames with the access index.
    this.accessParameters  = accessParameters;
    this.userNames         = userNames;
    
    try {
      setSize();
    }
    catch (Exception exception) {
      Log.write("Message_917:", exception);
      throw exception;
    }
  }


  public void sendMsg(DataOutputStream dos) throws Exception {
    try {
      dos.writeInt(status);
      dos.writeInt(numInfo);
      for (int i = 0; i < numInfo; i++) {
        dos.writeUTF(statusInfo[i]);
      }

      if (status == 0) {
        byte showConnectionDialogAlways, showParametersAllowed,
             editParametersAllowed, saveParametersAllowed;
        
        // get # of actual values in array
        int count = 0;
        // The count goes first so the client knows how many records follow; it uses the same null
        // test as the writing loop, so the two always agree.
        for (int i = 0; i < accessParameters.length; i++) {         
              if (accessParameters[i] != null) 
                  count++;
        }
        
        dos.writeInt(count);
        for (int i = 0; i < accessParameters.length; i++) {         
            if (accessParameters[i] != null) {
                dos.writeUTF(userNames[i]);
                dos.writeUTF(accessParameters[i].getAgentName());
                dos.writeUTF(accessParameters[i].getDatabase());
                dos.writeUTF(accessParameters[i].getDBLogin());
                dos.writeUTF(accessParameters[i].getDBPassword());
                
                // Each flag becomes a 0 or 1 byte; edit and save are inverted from the disallowed
                // getters, so isEditParametersDisallowed true sends editParametersAllowed 0.
                showConnectionDialogAlways = 0;
                if (accessParameters[i].isEnterPasswordRequired()) {
                  showConnectionDialogAlways = 1;
                }
                showParametersAllowed = 0;
                if (accessParameters[i].isShowParametersAllowed()) {
                  showParametersAllowed = 1;
                }
                editParametersAllowed = 0;
                if (!accessParameters[i].isEditParametersDisallowed()) {
                  editParametersAllowed = 1;
                }
                saveParametersAllowed = 0;
                if (!accessParameters[i].isSaveParametersDisallowed()) {
                  saveParametersAllowed = 1;
                }
                
                dos.writeByte(showConnectionDialogAlways);
                dos.writeByte(showParametersAllowed);
                dos.writeByte(editParametersAllowed);
                dos.writeByte(saveParametersAllowed);
            }    
        }
      }
    }
    catch (Exception exception) {
      Log.write("Message_917:", exception);
      throw exception;
    }
  }

  public String getUserName() {
    return userName;
  }

  public String getAgentName() {
    return agentName;
  }
    
   
}
