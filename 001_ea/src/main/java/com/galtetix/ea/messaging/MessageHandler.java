/*
 * Answers two client requests on a TCP message thread: agent access parameters and the current
 * user's profile. Each handler reads the request body, checks that the client session permits the
 * operation, then reuses the incoming header as the reply header by zeroing agentID, negating
 * msgType and setting msgLen from the reply's size before calling sendToClient. When the operation
 * is refused, the handler returns without sending anything itself.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.TCPMessageThread;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;

public class MessageHandler {
  public static void handleMsgGetAccessParams(TCPMessageThread messageThread, MsgHeader hdr)
    throws Exception
  {
    if (Log.isLoggingEnabled()) {
      Log.write("Server received a 'get access parameters' message.");
    }
    // The agent name is read before the permission check, so the body is taken off the stream even
    // when the request is refused.
    SingleString ss = new SingleString(messageThread.getTCPConnection().getInputStream());

    if (!messageThread.getClientSession().isOperationPermitted(hdr)) {
      return;
    }

    User user = messageThread.getUser();

    String db = "";
    String dbuser = "";
    String dbpswd = "";
    byte alwaysPromptDBUser = 0; byte allowViewDBParams = 0; byte editDBParamsDisallowed = 0; byte allowSaveDBParams = 0;

    RetAccessParameters retAccessParams = null;
    hdr.agentID = 0;
    // msgType is negated here, before the branch below, so the forced-request test compares
    // against the negated constant.
    hdr.msgType = -hdr.msgType;

    AgentAccess aa = user.getAgentAccess(ss.m_Str);
    if (aa == null) {
      LocalizedErrorMessage errMsg = new LocalizedErrorMessage("AGENT_NOT_FOUND");
      RetStatus rs = new RetStatus(1, errMsg.getError(user));

      if (Log.isLoggingEnabled()) {
        Log.write("No such a agent: " + ss.m_Str);
      }

      hdr.msgLen = rs.getSize();
      messageThread.sendToClient(hdr, rs);
      return;
    }
    else {
      if (Log.isLoggingEnabled()) {
        Log.write("Constructing return message for MSG_GET_ACCESS_PARAMETERS " + ss.m_Str);
      }

      // Flags travel as 0/1 bytes, and the save flag is inverted from its source: an agent that
      // disallows saving sends allowSaveDBParams=0, while one that disallows editing sends
      // editDBParamsDisallowed=1.
      alwaysPromptDBUser = (byte)(aa.isEnterPasswordRequired() ? 1 : 0);
      allowViewDBParams = (byte)(aa.isShowParametersAllowed() ? 1 : 0);
      editDBParamsDisallowed = (byte)(aa.isEditParametersDisallowed() ? 1 : 0);
      allowSaveDBParams = (byte)(aa.isSaveParametersDisallowed() ? 0 : 1);

      // Connection details are filled only when the agent allows them to be shown or the client
      // sent the forced variant. Otherwise retAccessParams stays null, and the fallback below
      // replies with status -5 and empty strings.
      if ((aa.isShowParametersAllowed()) || (hdr.msgType == -MsgConst.GET_ACCESS_PARAMETERS_FORCED)) {
        db = aa.getDatabase();
        dbuser = aa.getDBLogin();
        // If both database and login are empty, the password is not fetched and the reply carries
        // status -5 with alwaysPromptDBUser forced to 1.
        if ((db + dbuser).length() > 0) {
          dbpswd = aa.getDBPassword();
          retAccessParams = new RetAccessParameters(0, "", db, dbuser, dbpswd, allowViewDBParams, editDBParamsDisallowed, allowSaveDBParams, alwaysPromptDBUser);
        } else {
          alwaysPromptDBUser = 1;
          retAccessParams = new RetAccessParameters(-5, "", db, dbuser, dbpswd, allowViewDBParams, editDBParamsDisallowed, allowSaveDBParams, alwaysPromptDBUser);
        }
      }
    }

    if (retAccessParams == null) retAccessParams = new RetAccessParameters(-5, "", db, dbuser, dbpswd, allowViewDBParams, editDBParamsDisallowed, allowSaveDBParams, alwaysPromptDBUser);
    hdr.msgLen = retAccessParams.getSize();
    messageThread.sendToClient(hdr, retAccessParams);

    if (Log.isLoggingEnabled())
      Log.write("Finished processing the 'get access parameters' message.");
  }
  
  public static void handleMsgGetUserInfo(TCPMessageThread messageThread, MsgHeader hdr)
    throws Exception
  {
    if (Log.isLoggingEnabled())
    {
      Log.write("Server received a get user info message.");
    }

    // Consume the request body from the stream
    new MsgGetUserInfo(messageThread.getTCPConnection().getInputStream());

    if (!messageThread.getClientSession().isOperationPermitted(hdr)) {
      return;
    }

    RetUserInfo retMsg = null;
    User user = messageThread.getUser();

    // The username is sent encrypted and encoded, the password as PasswordUtils returns it, and
    // manageAccess as a 0/1 byte.
    String userName = Encryptor.encryptAndEncode(user.getUsername());
    String userPass = PasswordUtils.getUserPassword(user);
    String userFullName = user.getFullName();
    String strRole = user.getRole();
    String userDescription = user.getDescription();

    byte manageAccess = (byte)(user.isManageAccess() ? 1 : 0);

    if (Log.isLoggingEnabled()) {
      Log.write("Constructing return message for MSG_GET_USER_INFO " + user);
    }
    // The reply type is taken from the request type before the header is rewritten below.
    int replyType = -hdr.msgType;
    retMsg = new RetUserInfo(0, "", userName, userPass, userFullName, strRole, userDescription, manageAccess);

    hdr.agentID = 0;
    hdr.msgType = replyType;
    hdr.msgLen = retMsg.getSize();

    if (Log.isLoggingEnabled()) {
      Log.write("Sending user's information response to client.");
    }
    messageThread.sendToClient(hdr, retMsg);

    if (Log.isLoggingEnabled())
      Log.write("Finished processing the 'get user information' message.");
  }
}
