/*
 * Relays one client session's requests to a single agent over a TCP socket of its own and writes
 * each agent reply back to the client connection. forwardToAgent routes by message type: startup
 * opens the socket and relays the request, relayMessage writes a request and relayReply reads the
 * matching reply on the same thread, and preSendToClient intercepts startup, features and
 * database-connect replies before they reach the client. Reads that hit the socket timeout are
 * finished later by TimeOutJob or VersionJob on the session's worker pool. When monitoring is
 * enabled, connectDB also obtains a monitor agent connection, and processMessageForMonitorAgent
 * forwards the Message_4001 to Message_4009 requests to it. _closeImpl tears down the agent
 * socket, the monitor agent link and the client socket together.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.common.comms.v50.Comms;
import com.galtetix.common.comms.v50.SecureSocketMode;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditHelper;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Encode;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;
import com.galtetix.ea.accessserver.common.TCPConnection;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.monitoragent.MonitorAgentConnection;
import com.galtetix.ea.accessserver.monitoragent.MonitorAgentListener;
import com.galtetix.ea.accessserver.monitoragent.MonitorAgentUtilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.Message_1063;
import com.galtetix.ea.messaging.Message_4001;
import com.galtetix.ea.messaging.Message_4002;
import com.galtetix.ea.messaging.Message_4003;
import com.galtetix.ea.messaging.Message_4004;
import com.galtetix.ea.messaging.Message_4005;
import com.galtetix.ea.messaging.Message_4006;
import com.galtetix.ea.messaging.Message_4007;
import com.galtetix.ea.messaging.Message_4008;
import com.galtetix.ea.messaging.Message_4009;
import com.galtetix.ea.messaging.Message_5006;
import com.galtetix.ea.messaging.Message_5010;
import com.galtetix.ea.messaging.MsgConnectDB;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgUnit;
import com.galtetix.ea.messaging.Ret1004;
import com.galtetix.ea.messaging.Ret1010;
import com.galtetix.ea.messaging.Ret1063;
import com.galtetix.ea.messaging.RetStatus;
import com.galtetix.ea.messaging.RetString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance serves one agent name inside one ClientSession; sessionId and workersPool are taken
 * from that session when the instance is built, and most state changes go through _closeImpl.
 */
public class AgentConnection
{
    /**
     * Set only in connectDB, and only when monitoring is enabled. Null means there is no monitor
     * agent link: preSendToClient then skips the capabilities extension, and
     * processMessageForMonitorAgent cannot forward requests.
     */
    private MonitorAgentConnection  maConnection = null;
    /**
     * The MAListener registered with ConnectionManager. The same object is passed to
     * removeMonitorAgentConnection, so it must be kept until disconnectFromMonitorAgent has run.
     */
    private MonitorAgentListener    monitorAgentListener;

    /**
     * Replies, errors and timeout notices for this agent are written here. It may differ from the
     * session's login connection, and several methods compare the two.
     */
    private TCPConnection           clientTcp;
    /**
     * A null value means not connected; isConnected tests nothing else. _closeImpl resets it to
     * null, and openConnection assigns it.
     */
    private TCPConnection           agentTcp;
    private String                  agentName;
    /**
     * Becomes true only when postConnectDB sees status 0. It is cleared by disconnectDB and by
     * _closeImpl.
     */
    private boolean                 dbConnected = false;

    /**
     * These three flags are read from the command line once, in the constructor.
     */
    private boolean                 doMonitorConnection;
    private boolean                 treatMonitorConnectionSeparately;
    private boolean                 logMessageSends = false;

    /**
     * Returned to the monitor agent layer by MAListener.getSessionId.
     */
    private int                     sessionId = -1;

    /**
     * Defaults to 2 and is overwritten in postConnection from the first four bytes of the startup
     * reply. Only the value 3 triggers encryption negotiation.
     */
    private int                     agentMsgFormatVersion = 2;

    private ClientSession clientSession;

    /**
     * Minimum size of the reply buffer, and also the minimum buffer size a TimeOutJob allocates.
     */
    private static final int      INIT_BUF_SIZE = 1024;
    /**
     * Reused for every reply read by relayReply. It grows to the exact reply length when a reply
     * is larger, and it never shrinks, so a later reply may leave stale bytes beyond its own
     * length.
     */
    private byte[]                recvBuffer    = new byte[INIT_BUF_SIZE];
    /**
     * Shared with the session. Timed-out reads are resubmitted here as jobs tied to this
     * connection.
     */
    private WorkersPool           workersPool;

    /**
     * Copies the session identity and pool and snapshots the monitoring and logging flags. No
     * sockets are opened until a startup message arrives through forwardToAgent.
     */
    public AgentConnection(String agentName, ClientSession clientSession)
    {
        this.agentName = agentName;
        this.doMonitorConnection = CommandLineArguments.doMonitorConnection();
        this.logMessageSends = CommandLineArguments.logMessages();
        this.treatMonitorConnectionSeparately = CommandLineArguments.separateMonitorAgentConnection();

        this.clientSession = clientSession;
        this.sessionId = clientSession.getSessionId();
        this.workersPool = clientSession.getWorkersPool();
    }

    /**
     * Must be set before replies are relayed, because sendToClient writes to this connection.
     * agentConnectionError falls back to the session's login connection when it is null.
     */
    public void setTCPClientConnection(TCPConnection connection)
    {
        this.clientTcp = connection;
    }

    public TCPConnection getTCPClientConnection()
    {
        return this.clientTcp;
    }

    public TCPConnection getTCPAgentConnection()
    {
        return this.agentTcp;
    }

    /**
     * Entry point for client messages. Startup, shutdown and database connect or disconnect get
     * special handling, the two timeout control types act on the worker pool, and every other type
     * is relayed unchanged. That includes the locale and UI-feature types, whose handlers only
     * relay.
     */
    public void forwardToAgent(MsgHeader msgH, byte[] data)
    {
        switch (msgH.msgType)
        {
            case MsgConst.MSG_STARTUP:
                this.openConnection(msgH, data);
                break;

            case MsgConst.MSG_SHUTDOWN:
                this.closeConnection(msgH, data);
                break;

            case MsgConst.MSG_SET_LOCALE:
                this.setLocale(msgH, data);
                break;

            case MsgConst.MSG_CONNECT_DB:
                this.connectDB(msgH, data);
                break;

            case MsgConst.MSG_DISCONNECT_DB:
                this.disconnectDB(msgH, data);
                break;

            case MsgConst.MSG_SET_UI_FEATURES:
                this.setUiFeatures(msgH, data);
                break;

            case MsgConst.TIMEOUT_WAIT:
                if (Log.isLoggingEnabled()) {
                    Log.write("Wait requested.");
                }
                // The socket is left open and the pending timed-out job is released, so the
                // agent's reply can still arrive.
                this.workersPool.releaseJobFor(this);
                break;

            case MsgConst.TIMEOUT_QUIT:
            case MsgConst.TIMEOUT_DISCONNECT:
                if (Log.isLoggingEnabled()) {
                    Log.write("Quit requested.");
                }
                // The agent socket and client connection are closed first. Any queued continuation
                // job for this connection is then removed from the pool.
                this._closeImpl();
                this.workersPool.cleanJobsFor(this);
                break;

            default:
                this.relayMessage(msgH, data);
                break;
        }
    }

    /**
     * No local handling: the message is written to the agent and its reply is relayed back like
     * any other message.
     */
    public void setLocale(MsgHeader msgH, byte[] data)
    {
        this.relayMessage(msgH, data);
    }

    public void setUiFeatures(MsgHeader msgH, byte[] data) {
        relayMessage(msgH, data);
    }

    /**
     * Opens the agent socket, applies the read timeout and relays the startup request. The startup
     * reply comes back through relayReply and preSendToClient into postConnection. Any failure
     * before the relay is reported to the client with an error key chosen by exception type, and
     * the connection is then closed.
     */
    public void openConnection(MsgHeader msgH, byte[] data)
    {
        try
        {
            Agent agent = this.getAgent();
            int localPort = ConnectionManager.getInstance().getLocalPort();
            int portsCount = ConnectionManager.getInstance().getLocalPortCount();
            String localAddressName = ConnectionManager.getInstance().getLocalHostName();

            // The local host name falls back to the listening host name only when a fixed local
            // port is configured. Without a local port, a null name lets the socket pick any local
            // address.
            if (localPort > 0) {
                localAddressName = (localAddressName == null) ?
                                   ConnectionManager.getInstance().getListeningHostName() :
                                   localAddressName;
            }

            // Clamping to 1 makes the port loop below run at least once even if the configured
            // count is zero or negative.
            if (portsCount < 1) {
                portsCount = 1;
            }

            InetAddress inetAddr = null;
            // Resolution failures of the known network kinds become
            // CANNOT_CONFIRM_SETTING_LOCALHOST. Any other exception is rethrown to the outer
            // catch.
            if (localAddressName != null) {
                try {
                    inetAddr = InetAddress.getByName(localAddressName);
                } catch (Exception eLocalHost) {
                    if (eLocalHost instanceof BindException ||
                            eLocalHost instanceof SocketException ||
                            eLocalHost instanceof ConnectException ||
                            eLocalHost instanceof UnknownHostException) {
                        throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_LOCALHOST");
                    } else {
                        throw eLocalHost;
                    }
                }
            }

            // Tries consecutive local ports. For example, with localPort 5000 and portsCount 3, it
            // tries 5000, 5001 and 5002. A route, host or connect failure aborts at once, while
            // other failures such as a BindException for a busy port move on to the next port.
            // Port 65535 or the last attempt ends with CANNOT_CONFIRM_SETTING_FIREWALL.
            if (localPort > 0) {
                int i = 0;
                for (; i < portsCount; i++) {
                    try {
                        Log.write(new StringBuilder("Connection attempt to agent ")
                            .append(agent.getHostname()).append("@").append(agent.getPort())
                            .append(" Local Address: ").append(localAddressName)
                            .append(" Local port: ").append(localPort).toString());
                        this.agentTcp = openTcpConnection(agent.getHostname(), agent.getPort(), inetAddr, localPort);
                    } catch (Exception eLocalPort) {
                        if (eLocalPort instanceof NoRouteToHostException
                                || eLocalPort instanceof UnknownHostException
                                || eLocalPort instanceof ConnectException) {
                            throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_FIREWALL");
                        } else if (localPort == 65535) {
                            if (Log.isLoggingEnabled()) {
                                Log.write("Port numbers cannot exceed 65535.");
                            }
                            throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_FIREWALL");
                        } else if (i == (portsCount - 1)) {
                            if (Log.isLoggingEnabled()) {
                                Log.write("Could not bind to specified ports.  "
                                    + "Try increasing the range.");
                            }
                            throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_FIREWALL");
                        }
                    }

                    // A socket was created, so the loop stops. Otherwise the next attempt binds
                    // one local port higher.
                    if (this.agentTcp != null) {
                        break;
                    } else {
                        ++localPort;
                    }
                }
            } else {
                // A local port of 0 lets the operating system choose an ephemeral local port.
                this.agentTcp = openTcpConnection(agent.getHostname(), agent.getPort(), inetAddr, 0);
            }

            int socketTimeout = 180000; // 3 minutes
            // A positive configured timeout replaces the three-minute default. Zero or a negative
            // value keeps the default.
            int timeOut = ConnectionManager.getInstance().getConnectionTimeOut();
            if (timeOut > 0) {
                socketTimeout = timeOut;
            }

            // With a timeout set, a blocked read throws an InterruptedIOException, which
            // relayReply turns into a TimeOutJob instead of hanging the thread.
            this.setSocketTimeout(socketTimeout);

            // The agent ID in the client's startup header is replaced with this fixed value before
            // the header is written to the agent.
            msgH.agentID = 131087;

            // Relay connection request to the agent
            this.relayMessage(msgH, data);
        }
        catch (Exception e) {
            Log.write(new StringBuilder("Exception in AgentConnection->openConnection:")
                      .append(e).toString());

            // Network exceptions map to the generic CANNOT_CONFIRM_SETTING key, an
            // AgentConnectionException carries its own key as the message, and anything else is
            // reported with the agent name and exception text. Failures inside relayMessage are
            // handled there and do not reach this catch.
            if (e instanceof BindException
                || e instanceof UnknownHostException
                || e instanceof SocketException
                || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {

                this.agentConnectionError(msgH, "CANNOT_CONFIRM_SETTING", null);
            }
            else if (e instanceof AgentConnectionException) {
                this.agentConnectionError(msgH, e.getMessage(), null);
            }
            else {
                this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                          , new String[]{this.getAgentName(), e.toString()});
            }
            this._closeImpl();
        }
    }

    /**
     * Open TCP connection with the specified IP address and port.
     *
     * @return a <code>TCPConnection</code> to the specified IP address and port.
     */
    private TCPConnection openTcpConnection(String agentHostName, int agentPortNumber,
                                            InetAddress localInetAddr, int localPort) throws Exception {
        // This constructor connects immediately, binding the local side to localInetAddr and
        // localPort. A null local address means any local address.
        Socket socket = new Socket(agentHostName, agentPortNumber, localInetAddr, localPort);
        TCPConnection connection = new TCPConnection(socket);
        if (connection != null) {
            // These values only feed the success log record, which shows both the remote and local
            // endpoints actually used.
            String hostName = socket.getInetAddress().getCanonicalHostName();
            String hostAddress = socket.getInetAddress().getHostAddress();
            int port = socket.getPort();
            String localAddress = socket.getLocalAddress().toString();
            int lPort = socket.getLocalPort();
            String logrecord = new StringBuilder("Agent connection success. ")
                .append("Socket connection to remote address: ")
                .append(hostName).append("/").append(hostAddress)
                .append(":").append(String.valueOf(port))
                .append(" Bound on local address: ").append(localAddress)
                .append(":").append(lPort).toString();
            Log.write(logrecord);
            // TLS is started here only in ALWAYS mode. Negotiated TLS is decided later in
            // postConnection.
            if (Comms.getSecureSocketMode() == SecureSocketMode.ALWAYS) {
                try {
                    connection.enableClientTls();
                } catch (Exception e) {
                    // The socket is closed so a failed handshake does not leave it open, and the
                    // exception is rethrown for openConnection to classify.
                    socket.close();
                    throw e;
                }
            }
        }
        return connection;
    }

    /**
     * Called by preSendToClient when the startup reply arrives; buf holds that reply's body. For
     * format version 3 it first negotiates encryption with a direct request and reply. It then
     * asks the agent for its version tag and runs a VersionJob inline, and that job is what
     * finally sends the held-back startup reply to the client.
     */
    protected void postConnection(MsgHeader msgH, byte[] buf)
    {
        try
        {
            // Big-endian decode of the first four body bytes. For example, bytes 00 00 00 03 give
            // 3, which selects negotiation.
            agentMsgFormatVersion = composeInt(buf[0], buf[1], buf[2], buf[3]);

            if (agentMsgFormatVersion == 3)
            {
                // Negotiate Encryption
                try
                {
                    // The wanted flag is sent as a single byte, 1 or 0. The agent's answer, not
                    // this flag, decides whether TLS is enabled.
                    boolean wantEncryption = Comms.getSecureSocketMode().isNegotiated();
                    byte wantEncryptionByte = wantEncryption ? (byte) 1 : (byte) 0;

                    MsgHeader msgHeaderNegotiateEncryption = new MsgHeader(this.getAgentID(), MsgConst.MSG_NEGOTIATE_ENCRYPTION, 1);
                    if (Log.isLoggingEnabled()) {
                        Log.write("Sending Negotiation Encryption");
                    }
                    Message_1063 msgNegotiateEncryption = new Message_1063(wantEncryptionByte);
                    MsgUnit msgOut = new MsgUnit(msgHeaderNegotiateEncryption, msgNegotiateEncryption);
                    msgOut.sendMsg(this.agentTcp.getOutputStream());

                    // The negotiation reply is read straight from the socket rather than through
                    // relayReply, so it is never forwarded to the client. The cast assumes the
                    // agent replies with a Ret1063 body.
                    MsgUnit msgIn = new MsgUnit();
                    msgIn.recMsg(this.agentTcp.getInputStream());
                    Ret1063 msgResponse = (Ret1063)msgIn.getMsgBody();

                    if (msgResponse.getUseEncryption() == 1)
                    {
                        // TLS is switched on for the existing agent socket before the version
                        // request below is written, so that request already travels encrypted.
                        this.agentTcp.enableClientTls();
                    }
                }
                catch (Exception e)
                {
                    // A negotiation failure reports an error to the client and closes everything,
                    // and the startup reply is not forwarded.
                    Log.write("Exception in AgentConnection->postConnection:", e);
                    this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                              , new String[]{this.getAgentName(), e.toString()});
                    this._closeImpl();
                    return;
                }
            }

            // The version request is a bare header with body length 0, so only sendMsg on the
            // header is needed.
            MsgHeader msgHeader = new MsgHeader(this.getAgentID(), MsgConst.MSG_GET_VERSION_TAG, 0);
            if (Log.isLoggingEnabled()) {
                Log.write("Sending Version");
            }
            try
            {
                msgHeader.sendMsg(this.agentTcp.getOutputStream());
            }
            catch (Exception e) {
                Log.write("Exception in AgentConnection->postConnection:", e);
                this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                          , new String[]{this.getAgentName(), e.toString()});
                this._closeImpl();
                return;
            }

            // Starts with an empty buffer, zero bytes read and stage 1, so the job reads the
            // 12-byte reply header first. The startup header and body are passed in so the job can
            // send them once the version is handled.
            VersionJob job = new VersionJob(this, msgHeader, new byte[0]
                                            , 0, (byte) 1, msgH, buf);
            // Runs on the current thread rather than through the pool. Only when the read times
            // out does the job resubmit itself to workersPool.
            job.workOn();
        }
        catch (Exception e) {
            Log.write(new StringBuilder("Could not update agent info. ").append(getAgent().getWhy()).toString(), e);
        }
    }

    /**
     * Does nothing when the agent socket is already gone. relayMessage does not wait for a reply
     * to the shutdown type, so the socket is closed right after the write.
     */
    public void closeConnection(MsgHeader msgH, byte[] data)
    {
        if (this.isConnected())
        {
            this.relayMessage(msgH, data);
            this._closeImpl();
        }
    }

    /**
     * Builds both headers locally with agent ID 1 and empty bodies. The database disconnect runs
     * before the shutdown because closeConnection closes the socket, and isConnected would then
     * fail for the disconnect.
     */
    public void forceCloseConnection()
    {
        if (this.isConnected()) {
            disconnectDB(new MsgHeader(1, MsgConst.MSG_DISCONNECT_DB, 0), new byte[0]);
            closeConnection(new MsgHeader(1, MsgConst.MSG_SHUTDOWN, 0), new byte[0]);
        }
    }

    /**
     * Rewrites the client's database-connect request before relaying it. Credentials come either
     * from the client or, when the login name is empty, from the stored AgentAccess. At EA
     * encryption level they are decrypted, re-encoded in the older password format and paired with
     * a port-seeded mutated key. The binding is optionally queued for saving, a monitor agent
     * connection is opened when monitoring is on, and the request is re-serialized with a fresh
     * length.
     */
    public void connectDB(MsgHeader msgH, byte[] data)
    {
        if (!this.isConnected()) {
            this.agentConnectionError(msgH, "AGENT_NOT_CONNECTED_CONNECT", null);
            return;
        }

        MsgConnectDB        msgConnDB   = null;
        String              mk1         = "";
        // The rotation number is derived from the mutation key mk1 below and is sent to the agent
        // alongside the mutated key.
        int                 srn2        = 0; // server generated rotation number
        int                 seed4Agent  = 0;

        try
        {
            msgConnDB = new MsgConnectDB(new DataInputStream(new ByteArrayInputStream(data)));

            int     encryptionLevel             = msgConnDB.getEncryptionLevel();
            String  dbLoginNameEncrypted        = msgConnDB.getUserName();
            String  dbPasswordEncrypted         = msgConnDB.getPasswd();

            /*
             * Tie mutated key to the remote port number of the agent socket.
             */
            seed4Agent = this.agentTcp.getSocket().getPort();

            AgentAccess agentAccess = this.getAgentAccess();

            // An empty login name means the client wants the stored credentials. If the stored
            // access requires the password to be entered, the request is rejected with
            // RETURN_EMPTY_ERROR and nothing is relayed.
            if (dbLoginNameEncrypted.length() == 0)
            {
                if (agentAccess != null)
                {
                    if (agentAccess.isEnterPasswordRequired())
                    {
                        clientSession.sendToClientError(msgH,
                            1,
                            new LocalizedErrorMessage("RETURN_EMPTY_ERROR"),
                            1,
                            clientTcp);
                        return;
                    }

                    dbPasswordEncrypted = agentAccess.getDBPassword();
                    dbLoginNameEncrypted = agentAccess.getDBLogin();

                    // Only the EA encryption level transforms the stored values. Any other level
                    // passes the stored login and password through as they are, together with the
                    // stored database.
                    if (encryptionLevel == Encryptor.EA_ENCRYPTION)
                    {
                        String userName = Encryptor.decodeAndDecrypt(dbLoginNameEncrypted);
                        String password = Encryptor.decodeAndDecrypt(dbPasswordEncrypted);

                        // Set the password for version < 6.5
                        password = PasswordUtils.getDBPasswordEncryptedOld(password);

                        mk1 = msgConnDB.getMutatedKey();

                        // A null or empty key in the client message is replaced by the fixed
                        // pre-6.5 mutation key, so generateRotateNumber and generateMutatedKey
                        // always get a value.
                        if ((mk1 == null) || (mk1.length() == 0))
                        {
                            mk1 = PasswordUtils.getMutationKeyForAgentPre65();
                        }

                        srn2 = Encode.generateRotateNumber(mk1);

                        String mk3 = Encode.generateMutatedKey(mk1, seed4Agent);
                        msgConnDB.setMutatedKey(mk3);
                        msgConnDB.setRotateNumber(srn2);
                        msgConnDB.setUserName(userName);
                        msgConnDB.setPasswd(password);
                        msgConnDB.setConnectStr(agentAccess.getDatabase());
                    }
                    else
                    {
                        msgConnDB.setUserName(dbLoginNameEncrypted);
                        msgConnDB.setPasswd(dbPasswordEncrypted);
                        msgConnDB.setConnectStr(agentAccess.getDatabase());
                    }
                }
            }
            else
            {
                // Client-supplied credentials keep the client's connect string. At levels other
                // than EA encryption the message is relayed without credential changes.
                if (encryptionLevel == Encryptor.EA_ENCRYPTION)
                {
                    String userName = Encryptor.decodeAndDecrypt(dbLoginNameEncrypted);
                    String password = Encryptor.decodeAndDecrypt(dbPasswordEncrypted);

                    // Set the password to version < 6.5
                    password = PasswordUtils.getDBPasswordEncryptedOld(password);

                    msgConnDB.setPasswd(password);
                    msgConnDB.setUserName(userName);

                    mk1 = msgConnDB.getMutatedKey();

                    if ((mk1 == null) || (mk1.length() == 0))
                    {
                        mk1 = PasswordUtils.getMutationKeyForAgentPre65();
                    }

                    srn2 = Encode.generateRotateNumber(mk1);

                    String mk3 = Encode.generateMutatedKey(mk1, seed4Agent);
                    msgConnDB.setMutatedKey(mk3);
                    msgConnDB.setRotateNumber(srn2);
                }
            }

            // save the binding when it is not success.
            // we will use it back in PostConnectDB if it is success
            if (msgConnDB.getSavePassword() == 1)
            {
                // The copy holds the login and password in their encrypted form and the connect
                // string from the message. postConnectDB copies them into the live AgentAccess
                // only after the agent reports a successful login.
                AgentAccess aa = (AgentAccess)agentAccess.clone();
                aa.setDatabase(msgConnDB.getConnectStr());
                aa.setDBLogin(dbLoginNameEncrypted);
                aa.setDBPassword(dbPasswordEncrypted);
                if (saveConnDBPending == null) {
                    saveConnDBPending = new Vector();
                }
                saveConnDBPending.addElement(aa);
            }

            // The open login name comes from the stored AgentAccess, not from the client message.
            // It is used to build the monitor metadata locator.
            String dbLoginNameOpen = Encryptor.decodeAndDecrypt(agentAccess.getDBLogin());
            String error = null;

            if (doMonitorConnection)
            {
                Agent agent = this.getAgent();

                String metadataLocator = MonitorAgentUtilities.generateMDLocator(agent.getDatabaseType(),
                                                                                 agent.getHostname(),
                                                                                 "AccessServer",
                                                                                 agentAccess.getDatabase(),
                                                                                 dbLoginNameOpen,
                                                                                 agent.getAgentName());

                monitorAgentListener = new MAListener();
                try
                {
                    ConnectionManager manager = ConnectionManager.getInstance();
                    User user = clientSession.getUser();

                    // At EA level the monitor agent gets the stored decrypted password. At DES
                    // level it gets empty credentials and the host name from the message. At any
                    // other level maConnection stays null, which fails the check below.
                    if (agent.encryptionLevel == Encryptor.EA_ENCRYPTION)
                    {
                        String dbPasswordOpen = Encryptor.decodeAndDecrypt(agentAccess.getDBPassword());

                        maConnection = manager.getMonitorAgentConnection(user,
                                                                         agent,
                                                                         dbLoginNameOpen,
                                                                         dbPasswordOpen,
                                                                         user.getUsername(),
                                                                         metadataLocator,
                                                                         monitorAgentListener);
                    }
                    else if (agent.encryptionLevel == Encryptor.DES_ENCRYPTION)
                    {
                        maConnection = manager.getMonitorAgentConnection(user,
                                                                         agent,
                                                                         "",
                                                                         "",
                                                                         msgConnDB.getMC_Hostname(),
                                                                         metadataLocator,
                                                                         monitorAgentListener);
                    }
                }
                catch (AgentConnectionException ae) {
                    Log.write("AgentConnectionException occurred while connecting a monitor agent."
                              , ae);
                    error = ae.getMessage();
                }
                catch (Exception e) {
                    Log.write("Exception occurred when getting a monitor agent connection.", e);
                }
            }

            // Monitoring is mandatory when enabled: without a monitor connection the request is
            // not relayed and the whole agent connection is closed.
            if (doMonitorConnection && (maConnection == null)) {
                error = (error == null) ? "CANNOT_CONNECT_TO_MONITOR" : error;
                this.agentMonitoringConnectionError(msgH, new LocalizedErrorMessage(error));
                this._closeImpl();
            }
            else
            {
                // The size is recomputed because fields were replaced. msgLen must match it, since
                // relayMessage writes exactly msgLen bytes of the serialized body.
                msgConnDB.setSize();
                msgH.msgLen = msgConnDB.getSize();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                msgConnDB.sendMsg(dout);

                relayMessage(msgH, bout.toByteArray());
            }
        }
        catch (Exception e) {
            Log.write("Exception in AgentConnection->connectDB:", e);
            // The agent name here is looked up through getAgent rather than taken from the
            // agentName field.
            this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                      , new String[]{this.getAgent().getAgentName(), e.toString()});
            this._closeImpl();
        }
    }

    /**
     * Receives the parsed database-connect reply from preSendToClient. Status 0 marks the session
     * as logged on and audits the connection. On a later pass, one queued credential binding from
     * connectDB is applied to the user's AgentAccess, persisted and audited. Any non-zero status
     * audits the failure, reports it to the client under a shutdown header and closes the
     * connection.
     */
    protected void postConnectDB(RetStatus retMsg) {
        User user = clientSession.getUser();

        if (retMsg.getStatus() == 0)
        {
            // Successfully log on to the database
            dbConnected = true;

            AuditLog.write(AuditEventIF.AUDIT_AGENT_CONNECT, Utilities.getOSUserName(), user.getUsername()
                           , this.getAgentName(), AuditEventIF.AUID_AGENT_CONNECTED, null, null);
        }
        else {
            // can't log on to the database
            AuditLog.write(AuditEventIF.AUDIT_AGENT_DB_CONNECTION_FAILED, Utilities.getOSUserName(), user.getUsername()
                           , this.getAgentName(), AuditEventIF.AUID_AGENT_CONNECTION_FAILED, null, null);

            // Don't send a "connection lost" message to the API
            if (clientTcp == clientSession.getClientLoginConnection()) {
                clientTcp.flagDontSendConnectionLostDisconnectToAPI(true);
            }

            // The first status-info string replaces the default key. For example, {"DB_DOWN"}
            // yields "DB_DOWN", while a null or empty array keeps AGENT_ERROR_RETURN_MSG.
            String error = "AGENT_ERROR_RETURN_MSG";
            if (retMsg.getStatusInfo() != null && retMsg.getStatusInfo().length > 0) {
                error = retMsg.getStatusInfo()[0];
            }

            MsgHeader msgH = new MsgHeader(1, MsgConst.MSG_SHUTDOWN, 0);

            this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                      , new String[]{this.getAgent().getAgentName(), error});
            this._closeImpl();
        }

        // After a failed login, _closeImpl has already cleared dbConnected, so the else branch
        // runs. Its monitor disconnect does nothing if maConnection was already cleared.
        if (this.isDBConnected()) {
            if ((saveConnDBPending != null) && (saveConnDBPending.size() > 0)) {
                AgentAccess aa;
                synchronized (this)
                {
                    // Bindings are consumed oldest first, one per successful database connect.
                    aa = (AgentAccess)saveConnDBPending.elementAt(0);
                    saveConnDBPending.removeElementAt(0);
                }

                // The audit record compares this copy with user after the AgentAccess fields below
                // have been set.
                User before = (User)user.clone();
                AgentAccess agentAccess = this.getAgentAccess();

                // update agent access stuff
                agentAccess.setDatabase(aa.getDatabase());
                agentAccess.setDBLogin(aa.getDBLogin());
                agentAccess.setDBPassword(aa.getDBPassword());

                String username = "";
                if (clientSession != null & clientSession.getUserName() != null) {
                    username = clientSession.getUserName();
                }

                AuditLog.write(AuditHelper.getAuditRecordsAccessChanged(username, before, user));

                // update user stuff
                IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
                LocalizedErrorMessage errorMessage = null;

                // With no user handler nothing is persisted, errorMessage stays null, and the
                // successful-modify audit record is still written.
                if (userHandler != null) {
                    try {
                        userHandler.update(user);
                    }
                    catch (Exception e) {
                        errorMessage = new LocalizedErrorMessage(e.toString());
                    }
                }

                if (errorMessage != null) {
                    AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), AuditEventIF.AUID_USER_MODIFY_FAILED);
                }
                else {
                    AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY,
                        user.getUsername(),
                        AuditEventIF.AUID_USER_MODIFIED,
                        before,
                        user);
                }
            }
        }
        else
        {
            if (Log.isLoggingEnabled()) {
                Log.write(new StringBuilder("Could not connect to agent '")
                .append(this.getAgentName()).append("'.").toString());
            }
            disconnectFromMonitorAgent();
        }
    }

    /**
     * Logs the database session out and drops the monitor link. When the login connection carries
     * the connection-lost flag, the disconnect is neither relayed nor audited, and the flag is
     * cleared so it applies only once. When the agent socket is gone, only an error is sent.
     */
    public void disconnectDB(MsgHeader msgH, byte[] data)
    {
        if (!this.isConnected()) {
            this.agentConnectionError(msgH, "AGENT_NOT_CONNECTED_DISCONNECT", null);
        }
        else {
            dbConnected = false;

            /*
             * Don't send disconnect msg from agent if the connection was
             * forced to close by the server and the "Connection lost"
             * message is being relayed
             */
            if ((clientTcp == clientSession.getClientLoginConnection())
                    && clientTcp.doNotSendConnectionLostDisconnectToAPI()) {
                clientTcp.flagDontSendConnectionLostDisconnectToAPI(false);
            } else {
                relayMessage(msgH, data);
                AuditLog.write(AuditEventIF.AUDIT_AGENT_DISCONNECT, Utilities.getOSUserName(),
                            clientSession.getUserName(), getAgentName(), AuditEventIF.AUID_AGENT_CONNECTION_CLOSED, null, null);
            }
            disconnectFromMonitorAgent();
        }
    }

    /**
     * Acts only when monitoring is enabled and a connection exists. It unregisters this listener
     * by the agent's host and port and then clears both fields, so a repeated call does nothing.
     */
    private void disconnectFromMonitorAgent()
    {
        if (doMonitorConnection && (maConnection != null)) {
            Agent agent = this.getAgent();
            if (agent != null) {
                ConnectionManager.getInstance().removeMonitorAgentConnection(agent.getHostname(),
                                                                             agent.getPort(),
                                                                             monitorAgentListener);
            }
            maConnection = null;
            monitorAgentListener = null;
        }
    }

    /**
     * Writes the header and exactly msgH.msgLen bytes of data to the agent, so data must hold at
     * least that many bytes. For any type other than shutdown it then reads and forwards the
     * agent's reply before returning. Any write or read exception reports
     * AGENT_ERROR_COMMUNICATING and closes the connection.
     */
    public void relayMessage(MsgHeader msgH, byte[] data)
    {
        if (!this.isConnected()) {
            // Status -24 is used instead of the default 1 that the shorter agentConnectionError
            // overload applies.
            this.agentConnectionError(msgH, -24, "AGENT_NOT_CONNECTED_RELAY",
                                      new String[]{ this.getAgentName() });
        }
        else {
            try {
                DataOutputStream out = this.agentTcp.getOutputStream();
                msgH.sendMsgHeader(out);

                if (this.logMessageSends && Log.isLoggingEnabled()) {
                    Log.write(new StringBuilder("Successfully read MsgHeader [")
                        .append(getAgentName()).append("/").append(msgH.msgType)
                        .append("/").append(msgH.msgLen).append("] from agent.").toString());
                }
                out.write(data, 0, msgH.msgLen);
                out.flush();
                // The length is kept before relayReply replaces msgH.msgLen with the reply length.
                // For example, a 40-byte request with a 500-byte reply still gives the listeners a
                // 40-byte copy of the request.
                int requestLen = msgH.msgLen;

                if (this.logMessageSends && Log.isLoggingEnabled()) {
                    Log.write("Successfully sent Message to the agent.");
                }

                // Every message except 1002 gets its answer here: relayReply reads the agent's
                // reply on this thread before returning. relayReply overwrites msgH in place, so
                // the type given to the listeners is the reply's type, while the first requestLen
                // bytes of data (a reused buffer) are the request body.
                if ((msgH.msgType != MsgConst.MSG_SHUTDOWN) && this.relayReply(msgH)) {
                    ConnectionManager.getInstance().notifyListeners(
                        1,
                        this.agentName, msgH.msgType, java.util.Arrays.copyOf(data, requestLen), this.clientSession);
                }
            }
            catch (Exception e) {
                Log.write("Exception in AgentConnection->relayMessage:", e);
                this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                          , new String[]{this.getAgentName(), e.toString()});
                this._closeImpl();
            }
        }
    }

    /**
     * Big-endian assembly of four bytes. Masking with 255 stops sign extension, so bytes 00 00 01
     * 2C give 300, and FF FF FF FF give -1 rather than garbage.
     */
    private int composeInt(byte b1, byte b2, byte b3, byte b4) {
        return (((b1 & 255) << 24) + ((b2 & 255) << 16) + ((b3 & 255) << 8)  + ((b4 & 255) << 0));
    }

    /**
     * Reads one reply: a 12-byte header of three big-endian ints (agent ID, type, length) is
     * written into msgH, and then the body is read. preSendToClient decides whether the body is
     * forwarded. Returns false only for the three rejected headers; those paths send an error
     * without closing the socket or reading the body.
     */
    protected boolean relayReply(MsgHeader msgH)
    {
        boolean success = true;
        byte[] buf = recvBuffer;
        // 1 = reading the header, 2 = reading the body
        byte stage = 1;

        try {
            // readFully blocks until all 12 bytes arrive, the socket timeout expires or the stream
            // ends.
            this.agentTcp.getInputStream().readFully(buf, 0, 12);
            msgH.agentID = composeInt(buf[0], buf[1], buf[2], buf[3]);
            msgH.msgType = composeInt(buf[4], buf[5], buf[6], buf[7]);
            msgH.msgLen = composeInt(buf[8], buf[9], buf[10], buf[11]);
            if (this.logMessageSends && Log.isLoggingEnabled()) {
                Log.write(new StringBuilder("Successfully read MsgHeader [").append(getAgentName())
                        .append("/").append(msgH.msgType).append("] from agent.").toString());
            }
            // The stage advances before validation and the body read, so a timeout from here on
            // resumes in the body stage.
            stage = 2;

            // Negative types pass as long as their magnitude is within range. For example, -5006
            // passes and 10000 is rejected.
            if (Math.abs(msgH.msgType) > 9999) {
                this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                    , new String[]{this.getAgentName(), "INVALID_MESSAGE_TYPE"});
                return false;
            } else if (msgH.msgLen < 0) {
                if (Log.isLoggingEnabled()) {
                    Log.write(new StringBuilder("Message invalid alert!!  Agent: ").append(this.getAgentName())
                        .append(" Buffer size: ").append(msgH.msgLen).toString());
                }
                this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                    , new String[]{this.getAgentName(), "INVALID_MESSAGE_SIZE_NEGATIVE"});
                return false;
            } else if (msgH.msgLen > 10000000) {
                // Available heap is the maximum heap minus the heap in use. For example, a 512 MB
                // maximum, 256 MB total and 100 MB free give 356 MB available, so a
                // 20,000,000-byte reply is accepted.
                long freeMemory = Runtime.getRuntime().maxMemory()
                        - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                if (msgH.msgLen > freeMemory) {
                    if (Log.isLoggingEnabled()) {
                        Log.write(new StringBuilder("Message too large alert!!  Agent: ").append(this.getAgentName())
                            .append(" Buffer size: ").append(msgH.msgLen).append(" Free memory: ")
                            .append(freeMemory).toString());
                    }
                    this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                        , new String[]{this.getAgentName(), "INVALID_MESSAGE_SIZE"});
                    return false;
                } else {
                    // Only allocate new byte array if we exceed the size threshold
                    buf = recvBuffer = new byte[msgH.msgLen];
                }
            } else if (msgH.msgLen > recvBuffer.length) {
                // The buffer grows to the exact reply length. For example, a 1024-byte buffer and
                // a 3000-byte reply give a new 3000-byte buffer that stays in use for later
                // replies.
                buf = recvBuffer = new byte[msgH.msgLen];
            } else {
                buf = recvBuffer;
            }

            // A zero-length body reads nothing and still goes through preSendToClient.
            this.agentTcp.getInputStream().readFully(buf, 0, msgH.msgLen);

            if (this.logMessageSends && Log.isLoggingEnabled()) {
                Log.write("Successfully read Message from the agent.");
            }

            // The holder starts with the shared buffer. preSendToClient may swap in a rewritten
            // array and length, and sendToClient uses whatever the holder ends with.
            BufferHolder bufferHolder = new BufferHolder(recvBuffer);

            if (this.preSendToClient(msgH, bufferHolder)) {
                this.sendToClient(msgH, bufferHolder.buffer);
            }
        }
        catch (InterruptedIOException e) {
            // The continuation job copies the bytes read so far and shares msgH, and the client is
            // told the agent is slow. The connection stays open for the rest of the reply.
            this.workersPool.submitJob(
                new TimeOutJob(this, msgH, recvBuffer, e.bytesTransferred, stage), true);
            this.clientSession.sendToClientAgentTimeout(this, msgH, this.clientTcp);

            Log.write("Exception in AgentConnection->relayReply:", e);
        }
        catch (Exception e) {
            Log.write("Exception in AgentConnection->relayReply:", e);
            this.agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                      , new String[]{this.getAgentName(), e.toString()});
            this._closeImpl();
        }
        return success;
    }

    /**
     * A mutable wrapper that lets preSendToClient replace the body array and pass the replacement
     * back to its caller.
     */
    private static final class BufferHolder {
        byte[] buffer;
        BufferHolder(byte[] buffer) {
            this.buffer = buffer;
        }
    }

    /**
     * Hook run on every reply before it is forwarded. It returns false only for startup replies,
     * which postConnection forwards itself after the version exchange. Types are compared by
     * magnitude, so negated types match too. Feature replies may be rewritten, and
     * database-connect replies are parsed to record the login result.
     */
    protected boolean preSendToClient(MsgHeader msgH, BufferHolder bufferHolder)
    {
        byte[] buf = bufferHolder.buffer;
        int msgType = Math.abs(msgH.msgType);

        if (msgType == MsgConst.MSG_STARTUP) { // PostConnection
            this.postConnection(msgH, buf);
            return false;
        } else if (msgType == MsgConst.MSG_GET_FEATURES) {
            adjustFeatures(msgH, bufferHolder);
        } else if (msgType == MsgConst.MSG_CONNECT_DB) {

            try {

                // With a monitor connection, the reply is extended with the capabilities string,
                // written by writeUTF as a two-byte length plus bytes, and one configuration byte.
                // For example, a 20-byte body with capabilities "abc" grows to 20 + 2 + 3 + 1 = 26
                // bytes.
                if (maConnection != null) {
                    ByteArrayOutputStream  byteArrayOutput = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);

                    // Only msgLen bytes are copied, because buf may be the larger shared receive
                    // buffer.
                    dataOutputStream.write(buf, 0, msgH.msgLen);
                    dataOutputStream.writeUTF(maConnection.getCapabilities());
                    dataOutputStream.writeByte(this.getAgent().getConcurrentConfiguration());
                    byte[] buffer = byteArrayOutput.toByteArray();
                    // The extended body replaces the array in the holder, so the caller forwards
                    // it.
                    buf = buffer;
                    bufferHolder.buffer = buffer;

                    /* Update the message body size */
                    msgH.msgLen = dataOutputStream.size();

                    // so now the info in this ret message will be the capabilities of the EA monitor agent
                    Ret1004 ret1004 = new Ret1004(new DataInputStream(new ByteArrayInputStream(buf)));

                    this.postConnectDB(ret1004);
                    return true;
                } else {
                    // Without a monitor connection the original reply is parsed as a plain status
                    // and forwarded unchanged.
                    RetStatus retMsg = new RetStatus(new DataInputStream(new ByteArrayInputStream(buf)));

                    this.postConnectDB(retMsg);
                }
            } catch (Exception e) {
                // A parse or postConnectDB failure is logged only, and the reply is still
                // forwarded by the return below.
                Log.write("Send to client error: ", e);
            }
        }
        return true;
    }

    /**
     * Applies only when the agent socket uses TLS. It parses the first msgLen bytes as a features
     * reply, lets adjustTlsFeature add an entry, then re-serializes the reply and replaces both
     * the buffer and the length. On a parse failure the original body and length are kept.
     */
    private void adjustFeatures(MsgHeader msgH, BufferHolder bufferHolder) {
        if (!agentTcp.isTlsEnabled()) {
            return;
        }
        try {
            Ret1010 getFeaturesResponse = new Ret1010();
            getFeaturesResponse.recMsg(new DataInputStream(new ByteArrayInputStream(bufferHolder.buffer, 0, msgH.msgLen)));
            adjustTlsFeature(getFeaturesResponse);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            getFeaturesResponse.sendMsg(dataOutputStream);
            msgH.msgLen = byteArrayOutputStream.size();
            bufferHolder.buffer = byteArrayOutputStream.toByteArray();
        }
        catch (Exception e) {
            Log.write("Error adjusting features: ", e);
        }
    }

    /**
     * Adds the entry (1, 42) with value "2" only when the agent's reply lacks it, so an
     * agent-supplied value is left as it is.
     */
    private void adjustTlsFeature(Ret1010 getFeaturesResponse) {
        boolean tlsEnabled = agentTcp.isTlsEnabled();
        if (tlsEnabled && !getFeaturesResponse.hasFeature(1, 42)) {
            getFeaturesResponse.addFeature(1, 42, "2");
        }
    }

    /**
     * Shorthand that reports with status 1.
     */
    public void agentConnectionError(MsgHeader msgH, String reason, Object[] parameters)
    {
        this.agentConnectionError(msgH, 1, reason, parameters);
    }

    /**
     * Sends a localized error to the client. It uses clientTcp, or the session's login connection
     * when no client connection has been set. A failure to send is logged and swallowed, so
     * callers can go straight on to _closeImpl.
     */
    public void agentConnectionError(MsgHeader msgH, int status, String reason, Object[] parameters)
    {
        LocalizedErrorMessage message = new LocalizedErrorMessage(reason, parameters);

        if (Log.isLoggingEnabled()) {
            Log.write(new StringBuilder("Agent connection problem. Error: ")
                .append(message.getDefaultError()).toString());
        }
        try {
            TCPConnection clientTcpConnection = (clientTcp != null) ? clientTcp
                                                : clientSession.getClientLoginConnection();
            clientSession.sendToClientError(msgH, status, message, MsgConst.RET_STATUS, clientTcpConnection);
        }
        catch (Exception e) {
            if (Log.isLoggingEnabled()) {
                Log.write(new StringBuilder("Error sending to Client 'agent connection problem': ").append(e).toString());
            }
        }
    }

    /**
     * Reports monitor agent failures with status -23 and always to clientTcp, with no fallback to
     * the login connection.
     */
    public void agentMonitoringConnectionError(MsgHeader msgH, LocalizedErrorMessage message) {
        if (Log.isLoggingEnabled()) {
            Agent agent = this.getAgent();
            Log.write(new StringBuilder("Agent connection problem: ")
                      .append(agent.getHostname()).append("@").append(agent.getPort())
                      .append(" Error: ").append(message.getDefaultError()).toString());
        }
        try {
            clientSession.sendToClientError(msgH, -23, message, MsgConst.RET_STATUS, clientTcp);
        }
        catch (Exception e) {
            if (Log.isLoggingEnabled()) {
                Log.write(new StringBuilder("Error sending to Client 'monitoring connection problem': ")
                          .append(e).toString());
            }
        }
    }

    /**
     * Unsolicited messages are handed to the session without naming a client connection. The
     * sendToClient overloads below always target clientTcp.
     */
    protected void sendToClientUnsolicited(MsgHeader msgH, Message msg) {
        clientSession.sendToClientUnsolicited(msgH, msg);
    }


    protected void sendToClient(MsgHeader msgH, Message msg) throws Exception {
        clientSession.sendToClient(msgH, msg, clientTcp);
    }


    protected void sendToClient(MsgHeader msgH, byte[] data) throws Exception {
        clientSession.sendToClient(msgH, data, clientTcp);
    }


    /**
     * Looked up on every call by the session user name and agent name, so changes made elsewhere
     * to the registered Agent are seen at once.
     */
    public Agent getAgent() {
        return ConnectionManager.getInstance()
            .getAgent(this.clientSession.getUserName(), agentName);
    }


    /**
     * Resolved from the session's current user on each call. postConnectDB sets fields on the
     * object returned here.
     */
    public AgentAccess getAgentAccess() {
        return clientSession.getUser().getAgentAccess(agentName);
    }


    public int getAgentID() {
        return this.getAgent().getAgentID();
    }


    public String getAgentName() {
        return this.agentName;
    }


    public boolean isDBConnected() {
        return this.dbConnected;
    }


    /**
     * True whenever the agent socket exists, even before or after a database login.
     */
    public boolean isConnected() {
        if (this.agentTcp != null) {
            return true;
        }

        return false;
    }


    /**
     * Requires a successful database login as well as both sockets. Any missing socket makes it
     * false.
     */
    public boolean isFullyConnected() {
        boolean connected = this.dbConnected;
        if (this.agentTcp == null || this.clientTcp == null) {
            connected = false;
        }

        return connected;
    }


    public boolean verifyClientConnection() {
        return this.clientSession.verifyClientConnection();
    }

    /**
     * Tears down in a fixed order: monitor link, agent socket, then the client socket through the
     * session. Each step has its own try, so one failure does not stop the next. The agent steps
     * run only while agentTcp is set, but the client close and the state reset run on every call.
     */
    protected void _closeImpl() {
        if (this.agentTcp != null) {
            try {
                disconnectFromMonitorAgent();
            }
            catch (Exception e) {
            }
            try {
                this.agentTcp.close();
            }
            catch (Exception e) {
            }
            this.agentTcp = null;
        }

        if (this.clientSession != null) {
            try {
                this.clientSession.closeClientTcp(this.clientTcp, this.agentName);
            }
            catch (Exception e) {
            }
        }

        this.dbConnected = false;

        // Dropping the queue discards bindings whose database connect never succeeded.
        this.saveConnDBPending = null;
    }

    /**
     * Ignored when the agent socket is gone or the timeout is negative. A value of 0 means reads
     * wait without limit. A failure is logged and rethrown to the caller, which for openConnection
     * means an error reply and a close.
     */
    public void setSocketTimeout(int timeout) throws SocketException
    {
        if (this.isConnected() && (timeout >= 0)) {
            try {
                this.agentTcp.getSocket().setSoTimeout(timeout);
            }
            catch (SocketException e) {
                Log.write(new StringBuilder("Couldn't set socket timeout for agent ").append(getAgentName())
                    .append(". Exception ").append(e).append(" caught.").toString(), e);
                throw e;
            }
        }
    }

    /**
     * Decodes one monitor request by type and forwards it to the monitor agent with the caller's
     * correlator. When no monitor connection exists, it only logs if monitoring is enabled; if
     * monitoring is disabled, it tells the client the link is lost and force-closes the agent
     * connection. Unknown types, unsent requests and decode failures end in the not-processed log
     * entry.
     */
    public void processMessageForMonitorAgent(int correlator, MsgHeader msgHeader, DataInputStream inputStream) {
        boolean success = false;

        if (msgHeader.msgType == MsgConst.MSG_GET_PERFORMANCE_DATA)
        {
            Message_4001 message4001 = new Message_4001();

            try
            {
                message4001.recMsg(inputStream);

                String agentType        = message4001.getAgentType();
                String subscriptionName = message4001.getSubscriptionName();

                if (maConnection != null)
                {
                    success = maConnection.sendPerfomanceDataRequest(correlator, agentType, subscriptionName);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Exception in AgentConnection->processMessageForMonitorAgent:", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_GET_STATISTICS_DATA)
        {
            Message_4002 message4002 = new Message_4002();

            try
            {
                message4002.recMsg(inputStream);

                String agentType        = message4002.getAgentType();
                String subscriptionName = message4002.getSubscriptionName();
                String logName          = message4002.getLogFileName();

                if (maConnection != null)
                {
                    success = maConnection.sendStatisticsDataRequest(correlator, agentType, subscriptionName, logName);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Exception in AgentConnection->processMessageForMonitorAgent:", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_GET_DEBUG_DATA)
        {
            Message_4003 message4003 = new Message_4003();

            try
            {
                message4003.recMsg(inputStream);

                String agentType        = message4003.getAgentType();
                String subscriptionName = message4003.getSubscriptionName();

                if (maConnection != null)
                {
                    success = maConnection.sendDebugDataRequest(correlator, agentType, subscriptionName);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Exception in AgentConnection->processMessageForMonitorAgent:", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_RESET_EVENT_STATISTICS)
        {
            Message_4004 message4004 = new Message_4004();

            try
            {
                message4004.recMsg(inputStream);

                String agentType;
                String subscriptionName;
                byte resetEvents;
                byte resetStatistics;
                byte resetDebug;

                agentType           = message4004.getAgentType();
                subscriptionName    = message4004.getSubscriptionName();
                // The three reset flags arrive as bytes, and only the value 1 counts as true when
                // converted below.
                resetEvents         = message4004.isResetEvents();
                resetStatistics     = message4004.isResetStatistics();
                resetDebug          = message4004.isResetDebug();

                if (maConnection != null)
                {
                    success = maConnection.sendMonitorResetRequest(correlator, agentType, subscriptionName,
                                                                   (resetEvents == 1), (resetStatistics == 1),
                                                                   (resetDebug == 1));
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Exception in AgentConnection->processMessageForMonitorAgent:", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_GET_MONITOR_STAT_VALUES)
        {
            Message_4005 message4005 = new Message_4005();

            try
            {
                message4005.recMsg(inputStream);

                int         correlator4005;
                byte        agentType;
                byte        contextObjectType;
                String      subscriptionName;
                String      tableOwner;
                String      tableName;
                int         numberOfStats;
                int[]       statIds;
                long        beginTime;
                long        endTime;
                int         sampleCount;

                // This message carries its own correlator, which is forwarded alongside the
                // session-level correlator passed in.
                correlator4005 = message4005.getCorrelator();
                agentType = message4005.getAgentType();
                contextObjectType = message4005.getContextObjectType();
                subscriptionName = message4005.getSubscriptionName();
                tableOwner = message4005.getTableOwner();
                tableName = message4005.getTableName();
                numberOfStats = message4005.getNumberOfStats();
                statIds = message4005.getStatIds();
                beginTime = message4005.getBeginTime();
                endTime = message4005.getEndTime();
                sampleCount = message4005.getSampleCount();

                if (maConnection != null)
                {
                    success = maConnection.sendGetMonitorStatValuesRequest(correlator, correlator4005,
                                                                           agentType, contextObjectType,
                                                                           subscriptionName, tableOwner,
                                                                           tableName, numberOfStats,
                                                                           statIds, beginTime, endTime,
                                                                           sampleCount);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Send to client error: ", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_GET_SUBSCRIPTION_STATUS)
        {
            Message_4006 message4006 = new Message_4006();

            try
            {
                message4006.recMsg(inputStream);

                int      correlator4006;
                byte     agentType;
                String   subscriptionName;

                correlator4006 = message4006.getCorrelator();
                agentType = message4006.getAgentType();
                subscriptionName = message4006.getSubscriptionName();

                if (maConnection != null)
                {
                    success = maConnection.sendGetSubscriptionStatus(correlator, correlator4006,
                                                                     agentType, subscriptionName);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Send to client error: ", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_TOGGLE_TABLE_STATS)
        {
            Message_4007 message4007 = new Message_4007();

            try
            {
                message4007.recMsg(inputStream);

                byte     agentType;
                String   subscriptionName;
                byte     toggleAction;
                int      numberOfTables;
                String[] tableOwners;
                String[] tableNames;

                agentType = message4007.getAgentType();
                subscriptionName = message4007.getSubscriptionName();
                toggleAction = message4007.getToggleAction();
                numberOfTables = message4007.getNumberOfTables();
                tableOwners = message4007.getTableOwners();
                tableNames = message4007.getTableNames();

                if (maConnection != null)
                {
                    success = maConnection.sendToggleTableStats(correlator, agentType, subscriptionName,
                                                                toggleAction, numberOfTables, tableOwners,
                                                                tableNames);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Send to client error: ", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_RESET_STAT_MAX_VALUES)
        {
            Message_4008 message4008 = new Message_4008();

            try
            {
                message4008.recMsg(inputStream);

                byte   agentType;
                byte   contextObjectType;
                String subscriptionName;
                String tableOwner;
                String tableName;
                int    numberOfStats;
                int[]  statIds;
                    

                agentType = message4008.getAgentType();
                contextObjectType = message4008.getContextObjectType();
                subscriptionName = message4008.getSubscriptionName();
                tableOwner = message4008.getTableOwner();
                tableName = message4008.getTableName();
                numberOfStats = message4008.getNumberOfStats();
                statIds = message4008.getStatIds();

                if (maConnection != null)
                {
                    success = maConnection.sendResetStatsMaxValues(correlator, agentType,
                                                                   contextObjectType, subscriptionName,
                                                                   tableOwner, tableName,
                                                                   numberOfStats, statIds);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Send to client error: ", e);
            }
        }
        else if (msgHeader.msgType == MsgConst.MSG_TOGGLE_HISTORICAL_STATS)
        {
            Message_4009 message4009 = new Message_4009();

            try
            {
                message4009.recMsg(inputStream);

                String toggleAction;

                toggleAction = message4009.getToggleAction();

                if (maConnection != null)
                {
                    success = maConnection.sendToggleHistoricalStats(correlator, toggleAction);
                }
                else
                {
                    if (Log.isLoggingEnabled())
                    {
                        Log.write("Not connected to monitor agent yet.");
                    }

                    if (!doMonitorConnection)
                    {
                        sendMonitorAgentConnectionLost();
                        forceCloseConnection();
                    }
                }
            }
            catch (Exception e)
            {
                Log.write("Send to client error: ", e);
            }
        }

        // Reached for every type. success stays false for unknown types, missing connections,
        // exceptions or a false result from the monitor agent connection.
        if (!success && Log.isLoggingEnabled()) {
            Log.write(new StringBuilder("Message ").append(msgHeader.msgType)
                .append(" was not processed.").toString());
        }
    }

    private void sendMonitorAgentConnectionLost()
    {
        sendMonitorAgentConnectionLost(false, 0, 0);
    }

    /**
     * Builds and sends an unsolicited 5006 notice about a lost monitor link. The error key depends
     * on whether a heartbeat was missed, and above 50 missed heartbeats the count is left out of
     * the arguments. For example, 12 missed heartbeats and 3 reconnects give four arguments, while
     * 60 missed heartbeats give three. If building the notice fails, the notice is still sent with
     * whatever fields were set.
     */
    private void sendMonitorAgentConnectionLost(boolean heartbeat,
                                                int heartBeatCount, int reconnectAttempts)
    {
        Message_5006 message = new Message_5006();

        try
        {
            Agent agent = this.getAgent();
            String hostName = agent.getHostname();
            String port = Integer.toString(agent.getPort());
            LocalizedErrorMessage errorMessage;

            if (heartbeat) {
                if (heartBeatCount > 50) {
                    // Hide actual number of retries
                    Object[] arguments = { hostName, port, Integer.toString(reconnectAttempts) };
                    errorMessage = new LocalizedErrorMessage("ERROR_MONITOR_AGENT_CONNECTION_LOST_HEARTBEAT_50", arguments);
                }
                else {
                    Object[] arguments = { hostName, port, Integer.toString(heartBeatCount),
                          Integer.toString(reconnectAttempts) };
                    errorMessage = new LocalizedErrorMessage("ERROR_MONITOR_AGENT_CONNECTION_LOST_HEARTBEAT", arguments);
                }
            }
            else {
                Object[] arguments = { hostName, port };
                errorMessage = new LocalizedErrorMessage("ERROR_MONITOR_AGENT_CONNECTION_LOST", arguments);
            }

            // The port is parsed back from the string made from agent.getPort above, and the error
            // text is localized for the session user.
            message.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port),
                                     Message_5006.AGENT_CONNECTION_LOST,
                                     errorMessage.getError(clientSession.getUser()));
        }
        catch (Exception e)
        {
            Log.write("Could not set return message for 5006.", e);
        }

        // The header length comes from the message itself. The type constant is negated, as for
        // the monitor log message below.
        MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_ACCESS_SERVER_ERROR, message.getSize());
        sendToClientUnsolicited(msgHeader, message);
    }

    /**
     * Wraps a monitor agent log line in an unsolicited 5010 message. A port that does not parse is
     * logged, and the message is still sent.
     */
    public void sendMonitorLogMessage(String hostName, String port, String message) {
        Message_5010 queryMessage = new Message_5010();

        try
        {
            queryMessage.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port), message);
        }
        catch (Exception e)
        {
            Log.write("Could not set return message for 5010.", e);
        }

        MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_MONITOR_LOG, queryMessage.getSize());
        sendToClientUnsolicited(msgHeader, queryMessage);
    }

    // Agent access bindings waiting to be saved once connectDB succeeds
    private Vector   saveConnDBPending;

    /**
     * Continues a reply read that timed out in relayReply or in an earlier TimeOutJob. It finishes
     * the 12-byte header if the timeout hit there, then reads the rest of the body and forwards it
     * through preSendToClient. A further timeout resubmits a new job carrying the bytes gathered
     * so far.
     */
    class TimeOutJob implements Job
    {
        AgentConnection conn;
        MsgHeader msgH;
        byte buf[];
        int len;
        byte timeOutStage;

        public TimeOutJob(AgentConnection conn, MsgHeader msgH, byte buf[], int len, byte timeOutStage)
        {
            this.conn = conn;
            this.msgH = msgH;
            // The job keeps its own copy so later replies reusing recvBuffer cannot overwrite it.
            // For example, 5 bytes read give a 1024-byte array holding those 5 bytes.
            this.buf = new byte[Math.max(AgentConnection.INIT_BUF_SIZE, len)];
            System.arraycopy(buf, 0, this.buf, 0, len);
            this.len = len;
            this.timeOutStage = timeOutStage;
        }

        public AgentConnection getAgentConnection()
        {
            return this.conn;
        }

        public void workOn()
        {
            try {
                if (timeOutStage == 1) {
                    // Reads only the missing header bytes. For example, if 5 arrived before the
                    // timeout, it reads 7 more.
                    AgentConnection.this.agentTcp.getInputStream().readFully(buf, len, 12 - len);
                    msgH.agentID = composeInt(buf[0], buf[1], buf[2], buf[3]);
                    msgH.msgType = composeInt(buf[4], buf[5], buf[6], buf[7]);
                    msgH.msgLen = composeInt(buf[8], buf[9], buf[10], buf[11]);
                    if (logMessageSends && Log.isLoggingEnabled()) {
                        Log.write("Successfully read MsgHeader from agent.");
                    }
                    this.timeOutStage = 2;
                    // The count restarts at 0 because header bytes are not part of the body.
                    this.len = 0;
                }
                if ((msgH.msgLen - len) > 0) {
                    // The buffer grows to the body length while keeping the bytes already read,
                    // then only the remainder is read.
                    if (msgH.msgLen > (buf.length)) {
                        byte[] tmp = buf;
                        buf = new byte[msgH.msgLen];
                        System.arraycopy(tmp, 0, buf, 0, len);
                    }
                    AgentConnection.this.agentTcp.getInputStream().readFully(buf, len, (msgH.msgLen - len));
                    if (logMessageSends && Log.isLoggingEnabled()) {
                        Log.write("Successfully read Message from the agent.");
                    }
                }

                BufferHolder bufferHolder = new BufferHolder(buf);

                if (preSendToClient(msgH, bufferHolder)) {
                    sendToClient(msgH, bufferHolder.buffer);
                }
            }
            catch (InterruptedIOException e) {
                // The new job starts from the total so far: the bytes from this attempt plus those
                // carried in, in the same stage.
                AgentConnection.this.workersPool.submitJob(
                    new TimeOutJob(AgentConnection.this, msgH, buf, e.bytesTransferred + len,
                                   timeOutStage), true);
                clientSession.sendToClientAgentTimeout(AgentConnection.this, msgH, clientTcp);
            }
            catch (Exception e) {
                Log.write("Exception in AgentConnection->TimeOutJob:", e);
                agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                          , new Object[] { getAgentName(), e.toString() });
                _closeImpl();
            }
        }
    }

    /**
     * Reads the reply to the version-tag request, with the same staged resume logic as TimeOutJob.
     * It updates and persists the agent's platform, database type, source-or-target role and DM
     * version when any of them changed. It then sends the startup reply held back by
     * postConnection.
     */
    class VersionJob implements Job
    {
        AgentConnection conn;
        MsgHeader msgH;
        byte buf[];
        int len;
        byte timeOutStage;
        MsgHeader originHeader;
        byte[] originReturn;

        public VersionJob(AgentConnection conn, MsgHeader msgH, byte buf[], int len,
                          byte timeOutStage, MsgHeader originHeader, byte[] originReturn)
        {
            this.conn = conn;
            this.msgH = msgH;
            // The buffer is 12 bytes for a fresh read, or twice the bytes carried over. For
            // example, 10 carried bytes give 20, with the header still fitting.
            this.buf = new byte[(len > 6) ? len * 2 : 12];
            System.arraycopy(buf, 0, this.buf, 0, len);
            this.len = len;
            this.timeOutStage = timeOutStage;
            this.originHeader = originHeader;
            // The startup reply is copied so later reuse of recvBuffer cannot change the bytes
            // eventually sent to the client.
            this.originReturn = new byte[originReturn.length];
            System.arraycopy(originReturn, 0, this.originReturn, 0, originReturn.length);
        }

        public AgentConnection getAgentConnection() {
            return this.conn;
        }

        public void workOn()
        {
            String versionTag = null;
            try
            {
                if (timeOutStage == 1) {
                    AgentConnection.this.agentTcp.getInputStream()
                        .readFully(buf, len, 12 - len);
                    msgH.agentID = composeInt(buf[0], buf[1], buf[2], buf[3]);
                    msgH.msgType = composeInt(buf[4], buf[5], buf[6], buf[7]);
                    msgH.msgLen = composeInt(buf[8], buf[9], buf[10], buf[11]);
                    if (logMessageSends && Log.isLoggingEnabled()) {
                        Log.write("Successfully read MsgHeader from agent.");
                    }
                    this.timeOutStage = 2;
                    this.len = 0;
                }

                if ((msgH.msgLen - len) > 0) {
                    if (msgH.msgLen > (buf.length)) {
                        byte[] tmp = buf;
                        buf = new byte[msgH.msgLen];
                        System.arraycopy(tmp, 0, buf, 0, len);
                    }
                    AgentConnection.this.agentTcp.getInputStream()
                        .readFully(buf, len, (msgH.msgLen - len));
                    if (logMessageSends && Log.isLoggingEnabled()) {
                        Log.write("Successfully read Message from the agent.");
                    }
                }

                RetString retVersionTag = new RetString(new DataInputStream(new ByteArrayInputStream(buf)));
                // A non-zero status only logs. The agent record is left as it is, and the startup
                // reply is still sent below.
                if (retVersionTag.getStatus() != 0) {
                    if (Log.isLoggingEnabled()) {
                        if (Log.isLoggingEnabled()) {
                            Log.write(new StringBuilder("Cannot retrieve the version info for agent '")
                                .append(getAgentName()).append("'").toString());
                        }
                    }
                } else {
                    Agent agent = getAgent();
                    versionTag = retVersionTag.getStr();
                    if (versionTag != null) {
                        // The tag is split on dots into four tokens: platform, database type,
                        // server type and DM version. For a tag t1.t2.t3.t4 each token is stored
                        // in turn, and a tag with fewer tokens throws, which leads to the error
                        // and close path below.
                        StringTokenizer st = new StringTokenizer(versionTag, ".");
                        String s = st.nextToken();
                        Agent before = (Agent)agent.clone();
                        boolean requiresUpdate = false;

                        String beforePlatformId = before.getPlatformName();
                        String beforeDatabaseTypeName = before.getDatabaseTypeName();
                        String beforeDMVersion = before.getDMVersion();
                        // The role is read from the live agent before it changes, and the value is
                        // the same as in the clone.
                        byte beforeSourceOrTarget = agent.getSourceOrTarget();

                        agent.setAgentType(Utilities.platformIDOf(s));
                        agent.setPlatformName(s);
                        if (!s.equalsIgnoreCase(beforePlatformId)) {
                            requiresUpdate = true;
                        }

                        s = st.nextToken();
                        agent.setDatabaseType(Utilities.dbPlatformIDOf(s));
                        agent.setDatabaseTypeName(s);
                        if (!s.equalsIgnoreCase(beforeDatabaseTypeName)) {
                            requiresUpdate = true;
                        }

                        s = st.nextToken();
                        byte currentSourceOrTarget = Utilities.serverTypeIDOf(s);
                        agent.setSourceOrTarget(currentSourceOrTarget);
                        if (beforeSourceOrTarget != currentSourceOrTarget) {
                            requiresUpdate = true;
                        }

                        s = st.nextToken();
                        if (!s.equalsIgnoreCase(beforeDMVersion)) {
                            requiresUpdate = true;
                        }
                        agent.setDMVersion(s);

                        // The agent is persisted and audited only if at least one of the four
                        // values differs. Strings are compared ignoring case.
                        if (requiresUpdate) {
                            IPersistenceHandler agentHandler = PersistenceCoordinator
                                .getInstance().getAgentHandler();
                            try {
                                agentHandler.update(agent);
                                AuditLog.write(AuditEventIF.AUDIT_AGENT_MODIFY
                                    , Utilities.getOSUserName(), "", getAgentName(), AuditEventIF.AUID_AGENT_MODIFIED
                                    , before, agent);
                            } catch (Exception e) {
                                if (Log.isLoggingEnabled()) {
                                    Log.write(new StringBuilder("Could not update agent info. ")
                                        .append(agent.getWhy()).toString());
                                }
                                AuditLog.write(AuditEventIF.AUDIT_AGENT_MODIFY, "", getAgentName(), AuditEventIF.AUID_AGENT_MODIFY_FAILED);
                            }
                        }
                    }
                }
                // send open connection
                sendToClient(originHeader, originReturn);
            } catch (InterruptedIOException e) {
                // A timeout resubmits the job with the bytes gathered so far. The client gets a
                // timeout notice built on a clone, so the original startup header stays intact for
                // the later send.
                AgentConnection.this.workersPool.submitJob(
                    new VersionJob(AgentConnection.this, msgH, buf, e.bytesTransferred + len,
                                   timeOutStage, originHeader, originReturn), true);
                clientSession.sendToClientAgentTimeout(AgentConnection.this,
                                                       (MsgHeader)originHeader.clone(), clientTcp);
            } catch (Exception e) {
                Log.write(new StringBuilder("Cannot retrieve the version info for agent '")
                    .append(getAgentName()).append("'. Version tag returned: ")
                    .append(versionTag).append(". ").toString(), e);
                // On any other failure the client gets an error, never the startup reply, and the
                // connection is closed.
                agentConnectionError(msgH, "AGENT_ERROR_COMMUNICATING"
                                    , new String[]{AgentConnection.this.getAgentName(), e.toString()});
                AgentConnection.this._closeImpl();
            }
        }
    }

    /**
     * Callbacks from the monitor agent connection, running against this connection's session and
     * flags. Messages and log lines are passed to the client as unsolicited messages. A lost link
     * is always reported, and it closes the agent connection unless monitor connections are
     * treated separately.
     */
    class MAListener implements MonitorAgentListener
    {

        public int getSessionId()
        {
            return sessionId;
        }


        public void processMessageFromMonitorAgent(MsgHeader msgHeader, Message message)
        {
            sendToClientUnsolicited(msgHeader, message);
        }


        public void connectionLost(String hostName, String port)
        {
            sendMonitorAgentConnectionLost(false, 0, 0);
            if (!treatMonitorConnectionSeparately)
            {
                // Don't send a "connection lost" message to the API
                if (clientTcp == clientSession.getClientLoginConnection())
                {
                    // Only the plain lost-link callback flags the login connection so no second
                    // connection-lost notice follows. The heartbeat variant below closes without
                    // setting it.
                    clientTcp.flagDontSendConnectionLostDisconnectToAPI(true);
                }
                forceCloseConnection();
            }
        }


        public void connectionLostHeartbeat(String hostName, String port,
                                            int missedHeartBeats, int reconnectAttempts)
        {
            sendMonitorAgentConnectionLost(true, missedHeartBeats, reconnectAttempts);
            if (!treatMonitorConnectionSeparately)
            {
                forceCloseConnection();
            }
        }


        public void logMonitorMessage(String hostName, String port, String message)
        {
            sendMonitorLogMessage(hostName, port, message);
        }
    }

    /**
     * Writes a diagnostic snapshot either as an indented block or as a single comma-separated line
     * starting with DATASTORE. A missing or unconnected socket is printed as [CLOSED].
     */
    public void debugServer(PrintStream out, int session, int index, boolean delimited) {
        Agent agent = this.getAgent();

        String valueAgentName = agent.getAgentName();
        String valueHost = new StringBuilder()
            .append(agent.getHostname()).append("@").append(agent.getPort()).toString();
        int valueAgentID = getAgentID();
        String valueClientTCPConnection = "[CLOSED]";
        if (clientTcp != null && clientTcp.getSocket() != null && clientTcp.getSocket().isConnected()) {
            valueClientTCPConnection = clientTcp.getSocket().getRemoteSocketAddress().toString();
        }
        String valueAgentTCPConnection = "[CLOSED]";
        if (agentTcp != null && agentTcp.getSocket() != null && agentTcp.getSocket().isConnected()) {
            valueAgentTCPConnection = agentTcp.getSocket().getRemoteSocketAddress().toString();
        }

        if (!delimited) {
            out.println(new StringBuilder().append("   -- connection[").append(session).append(".").append(index).append("]").toString());
            out.println(new StringBuilder().append("      -- agent:").append(valueAgentName).toString());
            out.println(new StringBuilder().append("      -- host:").append(valueHost).toString());
            out.println(new StringBuilder().append("      -- clientTCPConnection:").append(valueClientTCPConnection).toString());
            out.println(new StringBuilder().append("      -- agentID:").append(valueAgentID).toString());
            out.println(new StringBuilder().append("      -- agentTCPConnection:").append(valueAgentTCPConnection).toString());
            out.println(new StringBuilder().append("      -- dbConnected:").append(dbConnected).toString());
        }
        else {
            out.println(new StringBuilder().append("DATASTORE,")
                .append(session).append(",")
                .append(index).append(",")
                .append(valueAgentName).append(",")
                .append(valueHost).append(",")
                .append(valueClientTCPConnection).append(",")
                .append(valueAgentID).append(",")
                .append(valueAgentTCPConnection).append(",")
                .append(dbConnected).toString());
        }
    }

      /**
       * Reports the version read from the startup reply, or 2 if no startup reply has been handled
       * yet.
       */
      protected int getAgentMsgFormatVersion() {
        return agentMsgFormatVersion;
      }
}
