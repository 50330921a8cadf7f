/*
 * Callback contract through which a monitor agent connection passes incoming messages to its owner
 * and reports lost connections, missed heartbeats and log text, with the owner identifying itself
 * by a session id.
 */
package com.galtetix.ea.accessserver.monitoragent;

import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.MsgHeader;

public interface MonitorAgentListener {

  public abstract void processMessageFromMonitorAgent(MsgHeader pHeader, Message pMessage);

  public abstract int getSessionId();

  public abstract void connectionLost(String pAgentName, String pUserName);

  public abstract void connectionLostHeartbeat(String pAgentName, String pUserName, int pHeartbeatInterval, int pHeartbeatsMissed);

  public abstract void logMonitorMessage(String pAgentName, String pUserName, String pMessage);
}
