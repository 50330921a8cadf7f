package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.TCPMessageThread;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;

public class MessageHandler {
  public static void handleMsgGetAccessParams(TCPMessageThread mst, MsgHeader hdr)
    throws Exception
  {
    if (Log.isLoggingEnabled()) {
      Log.write("Server received a 'get access parameters' message.");
    }
    SingleString ss = new SingleString(mst.getTCPConnection().getInputStream());

    if (!mst.getClientSession().isOperationPermitted(hdr)) {
      return;
    }

    User user = mst.getUser();

    String db = "";
    String dbuser = "";
    String dbpswd = "";
    byte pfu = 0; byte sh = 0; byte wp = 0; byte sp = 0;

    RetAccessParameters ram = null;
    hdr.agentID = 0;
    hdr.msgType = -hdr.msgType;

    AgentAccess aa = user.getAgentAccess(ss.m_Str);
    if (aa == null) {
      LocalizedErrorMessage errMsg = new LocalizedErrorMessage("AGENT_NOT_FOUND");
      RetStatus rs = new RetStatus(1, errMsg.getError(user));

      if (Log.isLoggingEnabled()) {
        Log.write("No such a agent: " + ss.m_Str);
      }

      hdr.msgLen = rs.getSize();
      mst.sendToClient(hdr, rs);
      return;
    }
    else {
      if (Log.isLoggingEnabled()) {
        Log.write("Constructing return message for MSG_GET_ACCESS_PARAMETERS " + ss.m_Str);
      }

      pfu = (byte)(aa.isEnterPasswordRequired() ? 1 : 0);
      sh = (byte)(aa.isShowParametersAllowed() ? 1 : 0);
      wp = (byte)(aa.isEditParametersDisallowed() ? 1 : 0);
      sp = (byte)(aa.isSaveParametersDisallowed() ? 0 : 1);

      if ((aa.isShowParametersAllowed()) || (hdr.msgType == -14)) {
        db = aa.getDatabase();
        dbuser = aa.getDBLogin();
        if ((db + dbuser).length() > 0) {
          dbpswd = aa.getDBPassword();
          ram = new RetAccessParameters(0, "", db, dbuser, dbpswd, sh, wp, sp, pfu);
        } else {
          pfu = 1;
          ram = new RetAccessParameters(-5, "", db, dbuser, dbpswd, sh, wp, sp, pfu);
        }
      }
    }

    if (ram == null) ram = new RetAccessParameters(-5, "", db, dbuser, dbpswd, sh, wp, sp, pfu);
    hdr.msgLen = ram.getSize();
    mst.sendToClient(hdr, ram);

    if (Log.isLoggingEnabled())
      Log.write("Finished processing the 'get access parameters' message.");
  }
  
  public static void handleMsgGetUserInfo(TCPMessageThread mst, MsgHeader hdr)
    throws Exception
  {
    if (Log.isLoggingEnabled())
    {
      Log.write("Server received a get user info message.");
    }

    // Consume the request body from the stream
    new MsgGetUserInfo(mst.getTCPConnection().getInputStream());

    if (!mst.getClientSession().isOperationPermitted(hdr)) {
      return;
    }

    RetUserInfo retMsg = null;
    User user = mst.getUser();

    String un = Encryptor.encryptAndEncode(user.getUsername());
    String pd = PasswordUtils.getUserPassword(user);
    String fn = user.getFullName();
    String rl = user.getRole();
    String ds = user.getDescription();

    byte mng = (byte)(user.isManageAccess() ? 1 : 0);

    if (Log.isLoggingEnabled()) {
      Log.write("Constructing return message for MSG_GET_USER_INFO " + user);
    }
    int mt = -hdr.msgType;
    retMsg = new RetUserInfo(0, "", un, pd, fn, rl, ds, mng);

    hdr.agentID = 0;
    hdr.msgType = mt;
    hdr.msgLen = retMsg.getSize();

    if (Log.isLoggingEnabled()) {
      Log.write("Sending user's information response to client.");
    }
    mst.sendToClient(hdr, retMsg);

    if (Log.isLoggingEnabled())
      Log.write("Finished processing the 'get user information' message.");
  }
}
