/*
 * Handles a request to create a new agent from fields sent on the wire and replies with a status.
 * recMsg reads the agent's settings in a fixed order. processResponse builds an Agent from them;
 * in the ConnectionManager's virtual mode it first checks whether the requesting user already has
 * an agent for the same host and port, and it also registers the new agent with that user. The
 * agent is then added through the persistence agent handler and audited, and setReturnMessage
 * records success or the error text that sendMsg writes.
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

public class Message_905 extends Message {

    private int status;
    /**
     * Number of reply strings, equal to statusInfo.length; sendMsg writes status (0 or 1), this
     * count and then the strings.
     */
    private int numInfo;
    private String[] statusInfo;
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
    /**
     * Read as the last byte of the request and handed to the Agent as its concurrent configuration
     * through getConcurrentConfiguration.
     */
    private byte multiUserConfig;

    public Message_905(DataInputStream dis) throws Exception {
        super(dis);
    }

    /**
     * In virtual mode the user is dereferenced unconditionally, so it must be non-null there; the
     * null check further down only matters outside virtual mode.
     */
    public void processResponse(MsgHeader msgH, User user) throws Exception {

        String retrievedAgentError = null;
        Agent retrievedAgent = null;
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        if (connectionManager.isVirtualMode()) {
            retrievedAgent = connectionManager.getVirtualAgent(user.getUsername(), getHostname(), getPort());
            if (retrievedAgent == null) {
                retrievedAgent = new Agent(getAgentName(), getDescription(), getAgentType(), getProtocol(),
                        getHostname(), getPort(), getDatabaseType(), getDmVersion(), getSourceOrTarget(),
                        getConcurrentConfiguration());
                // The new virtual agent is registered with the user before its default database,
                // login and password are set on it.
                connectionManager.addVirtualUserAgent(user, retrievedAgent);
                retrievedAgent.setDefaultDatabase(getDefaultDatabase());
                retrievedAgent.setDefaultDatabaseLogin(getDefaultDatabaseLogin());
                retrievedAgent.setDefaultDatabasePassword(getDefaultDatabasePassword());
            } else {
                // The duplicate is reported as host@port; for example, hostname db1 with port 5000
                // gives db1@5000 in the AGENT_ALREADY_CONNECTED text.
                String datastoreHostPort = getHostname() + "@" + getPort();
                LocalizedErrorMessage localizedMessage = new LocalizedErrorMessage("AGENT_ALREADY_CONNECTED",
                        datastoreHostPort);
                retrievedAgentError = localizedMessage.getError(user);
            }
        } else {
            retrievedAgent = new Agent(getAgentName(), getDescription(), getAgentType(), getProtocol(), getHostname(),
                    getPort(), getDatabaseType(), getDmVersion(), getSourceOrTarget(), getConcurrentConfiguration());
            retrievedAgent.setDefaultDatabase(getDefaultDatabase());
            retrievedAgent.setDefaultDatabaseLogin(getDefaultDatabaseLogin());
            retrievedAgent.setDefaultDatabasePassword(getDefaultDatabasePassword());
        }

        // Persistence is attempted only when no duplicate was found, so a rejected virtual agent
        // is never stored or audited.
        if (retrievedAgentError == null) {
            String userName = "";
            if (user != null) {
                userName = getAccessUsername(user);
            }

            IPersistenceHandler agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();
            try {
                agentHandler.add(retrievedAgent);
                // The audit event id depends on whether the agent reports itself as changeable by
                // auto-discovery; both variants record the OS user name, the access user name and
                // the new agent as after-state.
                if (retrievedAgent.getIsChangableByAutoDiscovery()) {
                    AuditLog.write(AuditEventIF.AUDIT_AGENT_CREATE, Utilities.getOSUserName(), userName, getAgentName(), AuditEventIF.AUID_NEW_AGENT_CREATED_AUTO_DISCOVERY, null,
                            retrievedAgent);
                } else {
                    AuditLog.write(AuditEventIF.AUDIT_AGENT_CREATE, Utilities.getOSUserName(), userName, getAgentName(), AuditEventIF.AUID_NEW_AGENT, null,
                            retrievedAgent);
                }
            } catch (Exception e) {
                // The add's exception message is used as the localization key, and the failure
                // event is written without the OS user name.
                LocalizedErrorMessage localizedMessage = new LocalizedErrorMessage(e.getMessage());
                retrievedAgentError = localizedMessage.getError(user);
                AuditLog.write(AuditEventIF.AUDIT_AGENT_CREATE, userName, getAgentName(), AuditEventIF.AUID_NEW_AGENT_FILE_CREATION_FAILURE);
            }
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
     * Field order here must match the sender exactly: name, description, type byte, protocol byte,
     * host, port int, database type byte, version, source/target byte, default database, login,
     * password, and the configuration byte. Strings are read as plain UTF without the decrypt step
     * used by the user messages.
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
            Log.write("Message_905:", e);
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
            Log.write("Message_905:", e);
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
            Log.write("Message_905:", e);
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
     * Returns the multiUserConfig byte read last in recMsg.
     */
    public byte getConcurrentConfiguration() {
        return multiUserConfig;
    }

}
