/*
 * Handles a request to change an existing agent's settings and replies with a status. recMsg reads
 * the same fields in the same order as the create-agent request. processResponse loads the agent
 * by name through the persistence agent handler, keeps a clone of its old values, applies the new
 * fields and updates the stored agent. On success it audits the old and new values and makes the
 * ConnectionManager reload agents for every connected user with access to that agent; otherwise
 * setReturnMessage carries the error text that sendMsg writes.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_906 extends Message {
    /*
     * Message requesting to Modify an existing Agent
     */

    private int status;
    /**
     * Number of reply strings, equal to statusInfo.length; sendMsg writes status (0 or 1), this
     * count and then the strings.
     */
    private int numInfo;
    private String[] statusInfo;
    /**
     * Used only as the lookup key; the loaded agent keeps its name, since no setter is called with
     * it.
     */
    private String agentName;
    private String description;
    private byte agentType;
    private byte protocol;
    private String hostname;
    private int port;
    private byte databaseType;
    private String dmVersion;
    private byte sourceOrTarget;
    private String defaultDatabase;
    private String defaultDatabaseLogin;
    private String defaultDatabasePassword;
    private byte multiUserConfig;

    public Message_906(DataInputStream dis) throws Exception {
        super(dis);
    }

    /**
     * There are two failure paths. An update failure gives the localized exception message and
     * skips the reload of connected users. Any other exception, including one from loading or
     * cloning the agent, is reported as ERROR_MODIFY_AGENT wrapping the exception's toString text,
     * which carries the class name as well as the message.
     */
    public void processResponse(MsgHeader msgH, User user) throws Exception {
        String retrievedAgentError = null;
        String userName = "";
        LocalizedErrorMessage localizedErrorMessage = null;

        if (user != null)
            userName = getAccessUsername(user);

        Agent retrievedAgent = null;

        try {
            IPersistenceHandler agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();
            retrievedAgent = (Agent) agentHandler.load(this.getAgentName());
            // The clone is taken before any setter runs, so the audit record can show the agent as
            // it was before the change next to the modified agent.
            Agent oldValues = (Agent) retrievedAgent.clone();
            retrievedAgent.setDescription(getDescription());
            retrievedAgent.setAgentType(getAgentType());
            retrievedAgent.setProtocol(getProtocol());
            retrievedAgent.setHostname(getHostname());
            retrievedAgent.setPort(getPort());
            retrievedAgent.setDatabaseType(getDatabaseType());
            retrievedAgent.setDMVersion(getDmVersion());
            retrievedAgent.setSourceOrTarget(getSourceOrTarget());

            retrievedAgent.setDefaultDatabase(getDefaultDatabase());
            retrievedAgent.setDefaultDatabaseLogin(getDefaultDatabaseLogin());
            retrievedAgent.setDefaultDatabasePassword(getDefaultDatabasePassword());
            retrievedAgent.setConcurrentConfiguration(getConcurrentConfiguration());

            try {
                // On failure the agent's getWhy text is logged, AU0005 is audited, and the reply
                // carries the text localized from the exception message, used as the key.
                agentHandler.update(retrievedAgent);
                AuditLog.write(AuditEventIF.AUDIT_AGENT_MODIFY, Utilities.getOSUserName(), userName, retrievedAgent.getAgentName(),
                        AuditEventIF.AUID_AGENT_MODIFIED, oldValues, retrievedAgent);
            } catch (Exception e) {
                if (Log.isLoggingEnabled())
                    Log.write("Could not update agent info. " + retrievedAgent.getWhy());
                // The failure event is written without the OS user name, unlike the success event
                // above.
                AuditLog.write(AuditEventIF.AUDIT_AGENT_MODIFY, userName, retrievedAgent.getAgentName(), AuditEventIF.AUID_AGENT_MODIFY_FAILED);
                localizedErrorMessage = new LocalizedErrorMessage(e.getMessage());
                retrievedAgentError = localizedErrorMessage.getError(user);
            }
            // Now we go through the list of connected users and reload their
            // Agents if they are linked to the agent that has changed.
            if (retrievedAgentError == null) {
                ConnectionManager cm = ConnectionManager.getInstance();
                User[] userList = cm.getUsers();

                // Every connected user is checked; only users whose access list has an entry under
                // this agent's name get their agents reloaded.
                for (int i=0; i<userList.length; i++) {
                    User otherUser = userList[i];
                    if (otherUser.getAgentAccess(retrievedAgent.getAgentName()) != null) {
                        cm.updateAgents(otherUser.getUsername());
                    }
                }
            }
        } catch (Exception e1) {
            Log.write("Exception in Message_906->processResponse:", e1);

            String errorMessage = e1.toString();
            if (errorMessage == null)
                errorMessage = new LocalizedErrorMessage("UNKNOWN").getError(user);
            localizedErrorMessage = new LocalizedErrorMessage("ERROR_MODIFY_AGENT", errorMessage);
            retrievedAgentError = localizedErrorMessage.getError(user);
        }

        if (retrievedAgentError != null)
            this.setReturnMessage(1, new String[] { retrievedAgentError });
        else
            this.setReturnMessage(0, new String[] { "" });

        // The length is read after setReturnMessage has run setSize, so the header length matches
        // the reply sendMsg writes.
        msgH.msgType = -msgH.msgType;
        msgH.msgLen = this.getSize();

    }

    /**
     * Field order must match the sender: name, description, type byte, protocol byte, host, port
     * int, database type byte, version, source/target byte, default database, login, password,
     * then the configuration byte. Strings are read as plain UTF.
     */
    public void recMsg(DataInputStream input) throws Exception {
        try {
            this.agentName = input.readUTF();
            this.description = input.readUTF();
            this.agentType = input.readByte();
            this.protocol = input.readByte();
            this.hostname = input.readUTF();
            this.port = input.readInt();
            this.databaseType = input.readByte();
            this.dmVersion = input.readUTF();
            this.sourceOrTarget = input.readByte();
            this.defaultDatabase = input.readUTF();
            this.defaultDatabaseLogin = input.readUTF();
            this.defaultDatabasePassword = input.readUTF();
            this.multiUserConfig = input.readByte();
        } catch (Exception e) {
            Log.write("Message_906:", e);
            throw e;
        }
    }

    /**
     * Must run before getSize and sendMsg, because setSize is called here after the reply fields
     * are stored.
     */
    public void setReturnMessage(int status, String[] statusInfo) throws Exception {
        this.status = status;
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;

        try {
            setSize();
        } catch (Exception e) {
            Log.write("Message_906:", e);
            throw e;
        }
    }

    public void sendMsg(DataOutputStream output) throws Exception {
        try {
            output.writeInt(this.status);
            output.writeInt(this.numInfo);
            for (int i = 0; i < this.numInfo; i++) {
                output.writeUTF(this.statusInfo[i]);
            }
        } catch (Exception e) {
            Log.write("Message_906:", e);
            throw e;
        }
    }

    public String getAgentName() {
        return agentName;
    }

    public String getDescription() {
        return description;
    }

    public byte getAgentType() {
        return agentType;
    }

    public byte getProtocol() {
        return protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public byte getDatabaseType() {
        return databaseType;
    }

    public String getDmVersion() {
        return dmVersion;
    }

    public byte getSourceOrTarget() {
        return sourceOrTarget;
    }

    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    public String getDefaultDatabaseLogin() {
        return defaultDatabaseLogin;
    }

    public String getDefaultDatabasePassword() {
        return defaultDatabasePassword;
    }

    /**
     * Returns the multiUserConfig byte, which processResponse passes to
     * setConcurrentConfiguration.
     */
    public byte getConcurrentConfiguration() {
        return multiUserConfig;
    }
}
