package com.galtetix.ea.accessserver.monitoragent;

import com.galtetix.common.comms.v50.AppInfo;
import com.galtetix.common.comms.v50.Comms;
import com.galtetix.common.comms.v50.CommsThreadGroup;
import com.galtetix.common.comms.v50.Connection;
import com.galtetix.common.comms.v50.ConnectionException;
import com.galtetix.common.comms.v50.LinkInfo;
import com.galtetix.ea.accessserver.AgentConnectionException;
import com.galtetix.ea.accessserver.CommandLineArguments;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.messaging.LatencyRecord;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.Message_5001;
import com.galtetix.ea.messaging.Message_5002;
import com.galtetix.ea.messaging.Message_5003;
import com.galtetix.ea.messaging.Message_5004;
import com.galtetix.ea.messaging.Message_5005;
import com.galtetix.ea.messaging.Message_5007;
import com.galtetix.ea.messaging.Message_5008;
import com.galtetix.ea.messaging.MonitorAgentRecord;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgHeader;

import java.io.PrintStream;
import java.net.BindException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents a logical connection (comms connection) to a particular instance
 * of Monitor Agent.  To a large extent this class is responsible for reading from
 * and writing to comms.
 */
public class MonitorAgentConnection {
	//======================================================================
	// 				Constants Definition
	//======================================================================
	
	/** This constant describes the disconnected state of this connection */
	public static final int STATE_DISCONNECTED = 0;
	
	/** This constant describes the connecting state of this connection */
	public static final int STATE_CONNECTING = 1;
	
	/** This constant describes the connected state of this connection */
	public static final int STATE_CONNECTED = 2;

	/** This variable saves the current connection state for this connection */
	private int state = MonitorAgentConnection.STATE_DISCONNECTED;
	
	/**
	 * This method sets the current connection state with the value passed
	 * @param state - the connection state to set
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * This method gets the current connection state for this connection
	 * @return state - the connection state
	 */
	public int getState() {
		return state;
	}
	
	// -------------------------------------------------------------
	// Only accessed by external methods but allocated by MonitorAgentPool

	/** Monitor Agent database platform name. */
	private String dbPlatformName;

	/** Database user name. */
	private String dbUser;

	/** Database password. */
	private String dbPassword;

	/** Operating system platform name. */
	private String osPlatformName;

	/** The user name for this connection. */
	private String userName;

	/** Monitor Agent IBM CDC Replication Engine for Multiplatforms name. */
	private String agentName;

	/** Monitor Agent listening port. */
	private String port;

	/** Host name of CDC Agent machine. */
	private String hostName;

	/** Unique export editor identifier. */
	private String mdLocator;

	// -------------------------------------------------------------

	/** Comms connection object. */
	private Connection connect;

	/** Converter - converts messages to comms style messages. */
	private CommMsgConverter converter;

	/** Control message reader. */
	private ControlCommReader controlReader;

	/** Comms tag identifying queue. */
	private int queueTag;

	/** User session identifier captured from session user Id message. */
	private String userSessionId;

	/** Tracks the user session Id. */
	private String dbSessionId;
	
	/** Keeps track of the CDC TS engine's capabilities */
	private String agentCapabilities;
	
	/** Remembers whether or not the Monitor Agent supports error and warning count.
	 *  Once the agent informs this server that it does, this flag will be true. */
	private boolean supportsErrorCounts = false;

	/** Listeners for messages from CDC engine. */
	private ArrayList listeners;

	/** The correlator to match messages that are sent and received. */
	private int messageCorrelator = 0;

	/** The map that we hold details of messages in. */
	private Map correlatedMessageDetailMap;

	/** total HeartBeats to ignore in calculation */
	private int totalMissedHeartBeats = 0;

	/** The number of heart beats that a monitor agent has missed. */
	private Integer missedHeartBeats = 0;

	/** Guards updates of the heart beat counters */
	private final Object heartBeatLock = new Object();

	/** Indicates if a heartbeat is in progress. */
	private boolean pendingHeartBeat = false;

	/** The time in milliseconds between heart beat calls. */
	private int heartBeatInterval = 1000 * 60 * 1;

	/** Indicates a heartbeat failure has occurred - but we are not dead yet */
	private boolean heartBeatFailed = false;

	/** The timer for sending heartbeats to the monitor agent. */
	private Timer heartBeat;

	/** The TimerTask for sending HeartBeats to the monitor agent. */
	private TimerTask heartBeatTask;

	/** The Pool in which this connection belongs - used to hightlight comms failures */
	private MonitorAgentPool pool = null;

	/** Link info that allows us to control the connection and not rely on the ini file */
	private LinkInfo control;

	/** UseR to allow for control of connections */
	private AppInfo appInfo;

	// *****************
	// START PORT FIX
	// * ***************

	/** Local Port to start with for trying to open sockets */
	private int localPort = 0;

	/** Local Port to end with for trying to open sockets */
	private int localPortsToOpen = 0;

	/** This Access Server's listening hostname plus an identifier that is used for correlation */
	private String accessServerHostNameIdentifier; // = localListeningHostName + "." + connectionAttempt + "." + myRandomNumber;
	                                               // = hostname.connectAttempt.randomNumber
	
	/** The number of connection attempts that we have made to this agent (connection). */  
	private int connectionAttempt = 0;
	
	/** The source app name used to connect to the monitor agent */
	private String sourceAppName; // = agentName + "." + connectionAttempt;  triggers port fix on monitor agent
	
	private int maximumNumberOfReconnects = 10;
	
	/** The timestamp of the first connection attempt in the current series of attempts */
	private long connectionTimestamp = -1;
	
	/** Flag that controls whether this server will inform the UI (notifyListeners) 
	 *  about every single communication. Defaults to false unless command line argument 
	 *  is true */
	private boolean reportMonitorUpdates = false;
	
	// *************************
	// END PORT FIX
	// ***********************

	/** Indicates this end is terminating the connection due to a communication failure */
	private boolean terminating = false;

	/**
	 * Constructor.
	 * @param mdLocator Unique export editor identifier.
	 * @param dbPlatformName Monitor Agent database platform name.
	 * @param dbUser
	 * @param dbPassword
	 * @param userName The name of the user posting the request.
	 * @param agentName Monitor Agent name.
	 * @param port Monitor Agent listening port.
	 * @param hostName Host name of CDC Agent machine.
	 */
	public MonitorAgentConnection(MonitorAgentPool pool, 
								  String mdLocator,
								  String dbPlatformName,
								  String dbUser,
								  String dbPassword,
								  String osPlatformName,
								  String userName,
								  String agentName,
								  String port,
								  String hostName,
								  int localPort,
								  int localPortsToOpen) {

		//save off input parameters
		this.pool = pool;
		this.dbPlatformName = dbPlatformName;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.osPlatformName = osPlatformName;
		this.userName = userName;
		this.agentName = agentName;
		this.port = port;
		this.hostName = hostName;
		this.mdLocator = mdLocator;
		this.localPort = localPort;
		this.localPortsToOpen = localPortsToOpen;
		
		this.maximumNumberOfReconnects = CommandLineArguments.getMaxReconnects();

		listeners = new ArrayList();

		// create the converter
		converter = new CommMsgConverter(CommMsgDefinition.getInstance());

		// start connecting.
		initializeCommsConnection();
		
		// initialize to see whether or not we are supposed to notify listeners 
		//  about every communication that occurs
		this.reportMonitorUpdates = CommandLineArguments.reportMonitorUpdates();
		if (reportMonitorUpdates) {
			notifyListenersMessageLogged("Creating a monitor connection.");
		}
	}

	/**
	 * This method initializes the comms connection and opens up the new queue
	 * that the monitor agent will listen to for making the decision whether to
	 * open a new comms port or not.
	 * 
	 * @return true if everything was initialized successfully, false otherwise
	 */
	private boolean initializeCommsConnection() {

		// set default result variable value to true
		boolean result = true;
		
		// create the map
		correlatedMessageDetailMap = Collections
				.synchronizedMap(new HashMap());

		String tempLocalListeningHostName = ConnectionManager.getInstance().getListeningHostName();
		long myRandomNumber = pool.getRandomIdentifier();
		this.accessServerHostNameIdentifier = tempLocalListeningHostName + "." + connectionAttempt + "." + myRandomNumber;  // hostname.connectionAttempt.randomIdentifier
		
		// set the sourceAppName for this attempt
		sourceAppName = agentName + "." + (connectionAttempt++);

		String connectingAppName = "MONITOR";
		if (Log.isLoggingEnabled()) {
			Log.write("MONITOR localHostNameIdentifier: " + accessServerHostNameIdentifier + " sourceAppName: "+ sourceAppName);
		}

		if (connectionTimestamp == -1) {
			connectionTimestamp = System.currentTimeMillis();
		}

		// open communications to the agent
		try {
			// Open new queue that will be exlusive and will be able
			// to opened by other apps.
			// This will provide the service for the Monitor Agent.
			queueTag = Comms.open(true, sourceAppName);
			control = new LinkInfo(sourceAppName, true, true, 20000, 30, 0);
			appInfo = new AppInfo(connectingAppName, connectingAppName, "", "", true, true);
		}
		catch (Exception e) {
			// set the result to false to indicate that this initialization failed
			result = false;
			
			if (reportMonitorUpdates) {
				notifyListenersMessageLogged("An error occurred opening a monitoring queue: " + e.getMessage());
			}
			Log.write("An error occurred opening monitoring queue for: " + agentName, e);
			this.pool.resetComms();
		}

		return result;
	}

	/**
	 * This method will connect to the comms control channel
	 * 
	 * @return Connection the comms control channel if one was opened 
	 * @throws Exception when the connection cannot be established
	 */
	private Connection doCommsConnect() throws Exception {
		Connection commsConnection = null;
		String localAddr = ConnectionManager.getInstance().getLocalHostName(); // check to see if the local ip address has been changed
		
		if (this.localPort > 0) {
			// the user has configured the access server for multiple ip addresses
			// so we do it 'the hard way' and try a whole bunch of ports
			
			if (localAddr == null) {
				// if the ip address has not been specified, use the listening address
				localAddr = ConnectionManager.getInstance().getListeningHostName(); 
			}

			int numberOfAttempts = 0;
			int currentPort = this.localPort;

			// Try to connect to the monitoragent on various ports.
			while (numberOfAttempts < this.localPortsToOpen) {
				if (reportMonitorUpdates) {
					notifyListenersMessageLogged("Attempting connection to monitor on port: " + currentPort);
				}
				if (Log.isLoggingEnabled()) {
					Log.write("Connection attempt to monitor agent " + agentName + " Comms localport:" + currentPort);
				}

				try {
					commsConnection = Comms.connect(queueTag, hostName, Integer.parseInt(port), localAddr, currentPort, false, control, null, appInfo);
				} catch (Exception e) {
					commsConnection = null;
					
					if (e instanceof NoRouteToHostException) {
						throw new AgentConnectionException("CANNOT_CONNECT_TO_MONITOR_FIREWALL");
					}
				}

				if (commsConnection != null) {
					Log.write("Connection success to monitor agent " + agentName + " Comms localport:" + currentPort);
					break;
				} else if (currentPort + 2 > 65535) {
					if (reportMonitorUpdates) {
						notifyListenersMessageLogged("MAX_LOCAL_PORT has been exceeded for opening a monitoring connection.");
					}
					// We have reached the maxed local port.
					if (Log.isLoggingEnabled()) {
						Log.write("Port numbers cannot exceed 65535.");
					}
					throw new AgentConnectionException("CANNOT_CONNECT_TO_MONITOR_FIREWALL_PORT");
				} else if (numberOfAttempts > this.localPortsToOpen - 2) {
					if (reportMonitorUpdates) {
						notifyListenersMessageLogged("Available ports have been exceeded for opening a monitoring connection.");
					}
					// We have used up the configured port range. We will simply report the cannot connect problem.
					if (Log.isLoggingEnabled()) {
						Log.write("Could not bind to specified ports. Try increasing the range.");
					}
					throw new AgentConnectionException("CANNOT_CONNECT_TO_MONITOR_FIREWALL_PORT");
				}

				numberOfAttempts++;
				
				// increment the port
				currentPort += 2;
			}
			
			return commsConnection;
			
		} else {
			// the user has configured the access server for only one ip address, still need to 
			//  respond to them trying to configure the ip address so we try and open a port only 
			//  for that ip address
			try {
				commsConnection = Comms.connect(queueTag, hostName, Integer.parseInt(port), localAddr, 0, false, control, null, appInfo);
				return commsConnection;
	
			} catch (Exception e) {
				Log.write("Connect error: " + e.getMessage(), e);
				commsConnection = null;
				
				String error = "CANNOT_CONNECT_TO_MONITOR";
				
				if (e instanceof BindException || 
						e instanceof SocketException || 
						e instanceof ConnectionException || 
						e instanceof UnknownHostException || 
						e instanceof NoRouteToHostException) {
					error = "CANNOT_CONNECT_TO_MONITOR_SOCKET";
				}
	
				throw new AgentConnectionException(error);
			}
		}
	}

	/**
	 * Changes the interval of the heartbeat call on connect. This is called by
	 * MonitorAgentPool prior to connect, the heartbeat has not been started at
	 * this point so it is safe to only change this member variable.
	 * 
	 * @param milliseconds interval in milliseconds
	 */
	public void setHeartBeatInterval(int milliseconds) {
		this.heartBeatInterval = milliseconds;
	}

	/**
	 * Gets a String containing the capabilities of the Monitor Agent
	 * to which this connection is connected.
	 *
	 * @return the list of capability tokens
	 */
	public String getCapabilities() {
		return this.agentCapabilities;
	}
	
	/**
	 * Adds a listener to this Monitor Agent connection
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addListener(MonitorAgentListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes a listener to this Monitor Agent connection.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeListener(MonitorAgentListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Get the next correlator value to use for the sent of correlated value.
	 * 
	 * @return the next correlator value
	 */
	private int getNextCorrelator() {
		int correlator = this.messageCorrelator++;

		// check whether we have reach the maximum number of correlator values.
		// If so then our next one will start from 0.
		if (correlator == 0xffff) {
			this.messageCorrelator = 0;
		}

		return correlator;
	}

	/**
	 * Add the specified Object to the correlated messages.
	 * 
	 * @param toAdd the Object to be added
	 * 
	 * @return an int representing the correlatedMessageDetail index at which
	 *         this new correlator was added
	 */
	private int addObjectToCorrelatedMessages(Object toAdd) {

		// Initialise to indicate that no valid index is available yet.
		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		// Add the CommDetail object to an array of correlated
		// messages.
		// This is required so that we can model the synchronous
		// messaging pattern when iterating through the replication
		// definitions in the message pool.
		Map map = this.correlatedMessageDetailMap;
		if (map != null) {
			synchronized (map) {
				correlator = this.getNextCorrelator();

				map.put(new Integer(correlator), toAdd);
			}
		}

		return correlator;
	}

	/**
	 * Gets an Object from the correlated messages that matches the specified
	 * correlator.  This method will also delete that value from the map.
	 * 
	 * @param correlator correlates messages sent to/rec'd from the agent
	 * 
	 * @return the value associated with (or matching) the specified key
	 */
	private Object getValueFromCorrelatedMessages(int correlator) {
		Object value = null;

		// find object in hashmap
		Map map = this.correlatedMessageDetailMap;
		if (map != null) {
			synchronized (map) {
				Set keys = map.keySet();
				Iterator iter = keys.iterator();
				Integer key = new Integer(-1);

				while (iter.hasNext()) {
					key = (Integer) iter.next();
					if (key.intValue() == correlator) {
						value = map.get(key);
						map.remove(key);
						break;
					}
				}
			}
		}

		return value;
	}

	/**
	 * Establishes whether this instance of a MonitorAgentConnection is
	 * connected.
	 * 
	 * @return true if the connection is still established, false otherwise.
	 */
	public boolean isConnected() {
		boolean connected = false;

		if (connect != null && getConnectionCount() > 0 && state == MonitorAgentConnection.STATE_CONNECTED) {
			connected = true;
		}

		return connected;
	}

	/** Keeps track of how many connections are currently using this instance */
	private Integer connectionCount = 0;

	/** Guards updates of the connection count */
	private final Object connectionCountLock = new Object();

	/**
	 * Gets the number of connections that are using this connection instance
	 * 
	 * @return the connection count for this instance
	 */
	public int getConnectionCount() {
		synchronized (connectionCountLock) {
			return connectionCount.intValue();
		}
	}

	/**
	 * Increments the number of connections currently using this connection
	 * instance
	 */
	public void incrementConnectionCount() {
		synchronized (connectionCountLock) {
			connectionCount = connectionCount.intValue() + 1;
		}
	}

	/**
	 * Decrements the number of connections currently using this connection
	 * instance
	 */
	public void decrementConnectionCount() {
		synchronized (connectionCountLock) {
			if (connectionCount.intValue() > 0) {
				connectionCount = connectionCount.intValue() - 1;
			}
		}
	}

	/**
	 * This method handles the MONITOR Agent disconnection at the high level.
	 */
	public void disconnect() {
		
		// unauthenticate; the disconnect follows when the agent replies
		unauthenticate();
	}

	/**
	 * This method will notify all monitor agent listeners of the CDC Engine
	 * event passed.
	 * 
	 * @param msgHeader Header providing details about the message to be sent to
	 *                  each listener.
	 * @param message   The message itself.
	 */
	private void notifyAllListeners(MsgHeader msgHeader, Message message) {
		MonitorAgentListener listener;
		ArrayList listenersList = new ArrayList();

		// copy logical listeners list so we don't block shared list
		// if processMessageFromMonitorAgent blocks
		synchronized (this.listeners) {
			int numListeners = this.listeners.size();
			for (int index = 0; index < numListeners; index++) {
				listenersList.add((MonitorAgentListener) this.listeners.get(index));
			}
		}

		// call api for each listener in the listenersList
		for (int i = 0; i < listenersList.size(); i++) {
			listener = (MonitorAgentListener) listenersList.get(i);

			if (listener != null) {
				listener.processMessageFromMonitorAgent(msgHeader, message);
			}
		}
	}

	/**
	 * This method will notify all *relevant* Monitor Agent Listeners of the CDC
	 * Engine event with the detail passed
	 * 
	 * @param destination identifier to indicate which listener for a user/machine/agent combination is to be notified
	 * @param msgHeader Header providing details about the message to be sent to
	 *        each listener.
	 * @param message  The message itself.
	 */
	private void notifyListeners(int destination, MsgHeader msgHeader, Message message) {
		if (destination != CommMsgDefinition.UNDEFINED_DESTINATION) {
			MonitorAgentListener listener;
			ArrayList listenersList = new ArrayList();

			synchronized (this.listeners) {
				int numListeners = this.listeners.size();
				for (int index = 0; index < numListeners; index++) {
					listener = (MonitorAgentListener) this.listeners.get(index);

					// Find the appropriate listener then process the message from the ICE server.
					if (listener.getSessionId() == destination) {
						listenersList.add((MonitorAgentListener) this.listeners.get(index));
					}
				}
			}

			for (int i = 0; i < listenersList.size(); i++) {
				listener = (MonitorAgentListener) listenersList.get(i);

				if (listener != null) {
					listener.processMessageFromMonitorAgent(msgHeader, message);
				}
			}
		} else {
			notifyAllListeners(msgHeader, message);
		}
	}

	/**
	 * This method will notify all monitor agent listeners that a connection has
	 * been lost
	 */
	private void notifyListenersConnectionLost() {
		// Before handling the listeners, disconnect the comms managers fromn the agent
		terminateConnection(false);

		if (this.listeners != null) {
			MonitorAgentListener listener;
			ArrayList listenersList = new ArrayList();

			// copy logical listeners list in reverse so we don't block shared
			// list
			// and so the NotificationThread (started in connectionLost()) will
			// take a User thread from the label displays on the Status page and
			// mark
			// them unavailable before their owners UI Threads are blocked.
			synchronized (this.listeners) {
				int numListeners = this.listeners.size();
				for (int index = numListeners; index > 0; index--) {
					listenersList.add((MonitorAgentListener) this.listeners.get(index - 1));
				}
			}

			for (int i = 0; i < listenersList.size(); i++) {
				listener = (MonitorAgentListener) listenersList.get(i);
				if (listener != null) {
					if (this.connectionAttempt > this.maximumNumberOfReconnects) {
						listener.connectionLostHeartbeat(this.hostName, this.port, this.totalMissedHeartBeats, this.connectionAttempt - 1);	
					} else {
						listener.connectionLost(this.hostName, this.port);					
					}
				}
			}
		}
	}

	/**
	 * This method logs a message to the display.
	 * 
	 * WARNING: If you call this method while looping thru listeners list be sure to
	 *          copy the list in reverse so you don't block the shared list.
	 * 
	 * @param message the error message
	 */
	private void notifyListenersMessageLogged(String message) {
		if (this.listeners != null) {
			MonitorAgentListener listener;
			ArrayList listenersList = new ArrayList();

			// copy logical listeners list in reverse so we don't block shared list
			// and so the NotificationThread (started in connectionLost()) will take
			// a User thread from the label displays on the DNA Locator page and mark them
			// unavailable before their owners UI Threads are blocked.
			synchronized (this.listeners) {
				int numListeners = this.listeners.size();
				for (int index = numListeners; index > 0; index--) {
					listenersList.add((MonitorAgentListener) this.listeners.get(index - 1));
				}
			}

			for (int i = 0; i < listenersList.size(); i++) {
				listener = (MonitorAgentListener) listenersList.get(i);
				if (listener != null) {
					listener.logMonitorMessage(this.hostName, this.port, message);
				}
			}
		}
	}

	/**
	 * This method will do the detail handshaking with the monitor agent and
	 * then authenticate the connection
	 * 
	 * @param retry is this a re-connect
	 * 
	 * @return true if connect was successful, false otherwise
	 * @throws Exception if an internal error occurs
	 */
	public boolean connect(boolean retry) throws Exception {
		boolean connectSuccessful = false;
		
		if (connect == null) {
			Log.write("MONITOR connecting to comms for: " + hostName + "@" + port);
			connect = doCommsConnect(); // retrieve the comms connection
			if (connect == null) {
				Log.write("MONITOR connect failed (null)");
				return false;
			}
		}
				
		//Now attempt to connect to the monitor
		if (connect != null) {
			byte[] buffer = null;
			CommDetail detail = new CommDetail();
			
			// Connect to Monitor Agent (message id, channel id)
			detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer
					.toString(CommMsgDefinition.CONNECT_TS_AGENT_REQ_ID));

			detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer
					.toString(CommMsgDefinition.MESSAGE_VERSION));

			detail.setAttribute(CommMsgDefinition.MD_LOCATOR, mdLocator);
			detail.setAttribute(CommMsgDefinition.DB_PLATFORM_NAME,
					dbPlatformName);

			detail.setAttribute(CommMsgDefinition.OS_PLATFORM_NAME, osPlatformName);
			detail.setAttribute(CommMsgDefinition.USER_NAME, userName);
			detail.setAttribute(CommMsgDefinition.AGENT_NAME, agentName);
			detail.setAttribute(CommMsgDefinition.PORT, Integer
					.toString(ConnectionManager.getInstance().getListeningPort()));
			detail.setAttribute(CommMsgDefinition.HOST_NAME, this.accessServerHostNameIdentifier);

			// send message to  Monitor Agent
			if (sendMessage(CommMsgDefinition.UNDEFINED_DESTINATION, CommMsgDefinition.UNDEFINED_CORRELATOR, detail)) {
				
				if (Log.isLoggingEnabled()) {
					StringBuffer logMessage = new StringBuffer();
					logMessage.append("Connecting to Monitor Agent.");
					logMessage.append(" Host: ");
					logMessage.append(hostName);
					logMessage.append(" Port: ");
					logMessage.append(port);
					Log.write(logMessage.toString());
				}

				// read in response and process
				try {
					buffer = readMessage();
					processMessage(buffer);

					if (Log.isLoggingEnabled()) {
						StringBuffer logMessage = new StringBuffer();
						logMessage.append("Connection successful to Monitor Agent.");
						logMessage.append(" Host: ");
						logMessage.append(hostName);
						logMessage.append(" Port: ");
						logMessage.append(port);
						Log.write(logMessage.toString());
					}

					// authenticate the connection
					connectSuccessful = authenticate();
					if (Log.isLoggingEnabled()) {
						Log.write("MONITOR authenticated: " + connectSuccessful);
					}

					// Change the connection status accordingly.
					if (connectSuccessful) {
						setState(MonitorAgentConnection.STATE_CONNECTED);

						if (!retry) {
							incrementConnectionCount();
						}

						// start our heart beat process
						if (Log.isLoggingEnabled()) {
							Log.write("MONITOR starting heartbeat process for " +
									hostName + "@" + port);
						}
						missedHeartBeats = 0;
						pendingHeartBeat = false;
						if (heartBeat != null) {
							cancelHeartBeat();
						}
						heartBeat = new Timer(this.sourceAppName + ":MonitorHeartBeatTimer");
						heartBeatTask = new HeartBeatTask();
						heartBeat.schedule(heartBeatTask, heartBeatInterval,
								heartBeatInterval);
					} else {
						if (reportMonitorUpdates) {
							notifyListenersMessageLogged("Unable to authenticate to monitor.");
						}
						
						if (Log.isLoggingEnabled()) {
							StringBuffer logMessage = new StringBuffer();
							logMessage.append("Connection unsuccessful to Monitor Agent.");
							logMessage.append(" Host: ");
							logMessage.append(hostName);
							logMessage.append(" Port: ");
							logMessage.append(port);
							Log.write(logMessage.toString());
						}
					}
				} catch (Exception e) {
					if (reportMonitorUpdates) {
						notifyListenersMessageLogged("Unable to connect to monitor: " + e.getMessage());
					}
					
					// do required housekeeping/logging and notification
					reportException("Connection unsuccessful to Monitor Agent.", e);

					notifyListenersConnectionLost();
				}
			}
		}

		return connectSuccessful;
	}

	/**
	 * This method sends a request to the monitor agent to return performance
	 * data.
	 * 
	 * @param destination
	 * @param agentType
	 * @param subscriptionName
	 * @return whether the send was successful
	 */
	public boolean sendPerfomanceDataRequest(int destination, String agentType, String subscriptionName) {
		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.PERFORMANCE_DATA_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, agentType);
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);
		detail.setAttribute(CommMsgDefinition.LOGFILE_NAME, "");
		detail.setAttribute(CommMsgDefinition.USER_NAME, userName);
		detail.setAttribute(CommMsgDefinition.AGENT_NAME, agentName);

		correlator = addObjectToCorrelatedMessages(agentType);

		return sendMessage(destination, correlator, detail);
	}

	/**
	 * This method sends a request to the monitor agent to return statistics data.
	 * 
	 * @param destination
	 * @param agentType
	 * @param subscriptionName
	 * @param logName
	 * @return whether the send was successful
	 */
	public boolean sendStatisticsDataRequest(int destination, String agentType, String subscriptionName, String logName) {
		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.STATISTICS_SNAPSHOT_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, agentType);
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);
		detail.setAttribute(CommMsgDefinition.LOGFILE_NAME, logName);

		StatisticsCorrelatorValues statisticsValues = new StatisticsCorrelatorValues(subscriptionName, logName, agentType);
		
		correlator = addObjectToCorrelatedMessages(statisticsValues);

		return sendMessage(destination, correlator, detail);
	}

	/**
	 * This method sends a request to the monitor agent to return debug data
	 * 
	 * @param destination
	 * @param agentType
	 * @param subscriptionName
	 * 
	 * @return whether the send was successful
	 */
	public boolean sendDebugDataRequest(int destination, String agentType, String subscriptionName) {
		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.DEBUG_SNAPSHOT_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);

		String agentTypeNumeric = "P";
		if (agentType.equalsIgnoreCase("S")) {
			agentTypeNumeric = "S";
		}
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, agentTypeNumeric);
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);

		DebugCorrelatorValues correlatorValues = new DebugCorrelatorValues(subscriptionName, agentType);
		
		correlator = addObjectToCorrelatedMessages(correlatorValues);

		return sendMessage(destination, correlator, detail);
	}
	
	/** This method sends a request to the monitor agent to reset performance, statistics, or debug data
	 * 
	 * @param destination
	 * @param agentType
	 * @param subscriptionName
	 * @param resetError
	 * @param resetStatistics
	 * @param resetDebug
	 * 
	 * @return whether the send was successful
	 */
	public boolean sendMonitorResetRequest(int destination, String agentType, String subscriptionName, boolean resetError, boolean resetStatistics, boolean resetDebug) {
		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.RESET_MONITOR_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);

		String agentTypeNumeric = "P";
		if (agentType.equalsIgnoreCase("S")) {
			agentTypeNumeric = "S";
		}
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, agentTypeNumeric);
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);
		
		detail.setAttribute(CommMsgDefinition.ERROR_WARNING_RESET, Integer.toString(resetError ? 1 : 0));
		detail.setAttribute(CommMsgDefinition.STATISTICS_RESET, Integer.toString(resetStatistics ? 1 : 0));
		detail.setAttribute(CommMsgDefinition.DEBUG_SNAPSHOT_RESET, Integer.toString(resetDebug ? 1 : 0));

		DebugCorrelatorValues correlatorValues = new DebugCorrelatorValues(subscriptionName, agentType);
		
		correlator = addObjectToCorrelatedMessages(correlatorValues);

		return sendMessage(destination, correlator, detail);
	}
	
	/**
	 * This method creates a comm detail to request gathered stats data from
	 * Monitor Agent
	 * 
	 * @param destination - excluded user (all users and destination filtered by client)
	 * @param messageCorrelator - inbound correlator
	 * @param agentType - 1 for publish agent, 0 for subscribe agent
	 * @param contextObjectType - agent level or table level
	 * @param subscriptionName - name of subscription
	 * @param tableOwner - table owner name
	 * @param tableName - table name
	 * @param numberOfStats - number of stats items in request
	 * @param statIds - stat ids
	 * @param beginTime
	 * @param endTime
	 * @param sampleCount
	 * 
	 * @return whether the send was successful
	 */
	public synchronized boolean sendGetMonitorStatValuesRequest(int destination, int messageCorrelator, byte agentType, 
			byte contextObjectType, String subscriptionName, 
			String tableOwner, String tableName, int numberOfStats, int[] statIds,
			long beginTime, long endTime, int sampleCount) {

		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.MSG_MON_STATS_VALUES_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));
	
		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.LOCALE, Locale.getDefault().toString());
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, Byte.toString(agentType));
		detail.setAttribute(CommMsgDefinition.CONTEXT_OBJECT_TYPE, Byte.toString(contextObjectType));
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);
		detail.setAttribute(CommMsgDefinition.TABLE_OWNER, tableOwner);
		detail.setAttribute(CommMsgDefinition.TABLE_NAME, tableName);
		detail.setAttribute(CommMsgDefinition.NUM_RECORDS, Integer.toString(numberOfStats));
		
		for (int i = 0; i < numberOfStats; i++) {
			detail.setAttribute(CommMsgDefinition.STAT_ID, Integer.toString(statIds[i]), i);
		}
		detail.setAttribute(CommMsgDefinition.BEGIN_TIME, Long.toString(beginTime));
		detail.setAttribute(CommMsgDefinition.END_TIME, Long.toString(endTime));
		detail.setAttribute(CommMsgDefinition.SAMPLE_COUNT, Integer.toString(sampleCount));

		correlator = addObjectToCorrelatedMessages(new Integer(messageCorrelator));

		Debug.printStatMessage("==>>> correlator: " + correlator + 
				", messageCorrelator: " + messageCorrelator);
		
		return sendMessage(destination, correlator, detail);
	}
	
	
	/**
	 * This method creates a comm detail to request current subscription status
	 * from Monitor Agent
	 * 
	 * @param destination - excluded user (all users and destination filtered by client)
	 * @param messageCorrelator - inbound correlator
	 * @param agentType - 1 for publish agent, 0 for subscribe agent
	 * @param subscriptionName - name of subscription
	 * 
	 * @return whether the send was successful
	 */
	public synchronized boolean sendGetSubscriptionStatus(int destination, int messageCorrelator, byte agentType, String subscriptionName) {
		int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.MSG_SUBSCRIPTION_STATUS_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.LOCALE, Locale.getDefault().toString());
		
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, Byte.toString(agentType));
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);

		correlator = addObjectToCorrelatedMessages(messageCorrelator);
		
		return sendMessage(destination, correlator, detail);
	}
	

	/**
	 * This method creates a comm detail to toggle the gather stats for the given
	 * array of table objects.
	 * 
	 * @param destination - excluded user (all users and destination filtered by client)
	 * @param agentType - 1 for publish agent, 0 for subscribe agent
	 * @param subscriptionName - name of subscription
	 * @param toggleAction - 1 to enable, 0 to disable
	 * @param numberOfTables - number of tables in request
	 * @param tableOwners - array of table owner names
	 * @param tableNames - array of table names
	 * 
	 * @return whether the send was successful
	 */
	public boolean sendToggleTableStats(int destination, byte agentType,
			String subscriptionName, byte toggleAction, int numberOfTables,
			String[] tableOwners, String[] tableNames) {

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.MSG_TOGGLE_TABLE_STATS_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.LOCALE, Locale.getDefault().toString());
		
		String sAgentType = "0"; //default sub
		if (agentType == 1) {
			sAgentType = "1"; //pub
		}
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, sAgentType);
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);
		String sToogleAction = "0"; // turn off
		if (toggleAction == 1) {
			sToogleAction = "1";  //turn on
		}
		detail.setAttribute(CommMsgDefinition.TOGGLE_TABLE_STATS_ACTION, sToogleAction);
		detail.setAttribute(CommMsgDefinition.NUM_RECORDS, Integer.toString(numberOfTables));

		for (int i = 0; i < numberOfTables; i++) {
			detail.setAttribute(CommMsgDefinition.TABLE_OWNER, tableOwners[i], i);
			detail.setAttribute(CommMsgDefinition.TABLE_NAME, tableNames[i], i);
		}

		return sendMessage(destination, CommMsgDefinition.UNDEFINED_CORRELATOR, detail);
	}
	
	
	/**
	 * This method creates a comm detail to reset the max values for the given
	 * array of stat ids for the table object.
	 * 
	 * @param destination - excluded user (all users and destination filtered by client)
	 * @param agentType - 1 for publish agent, 0 for subscribe agent
	 * @param contextObjectType - the level to perform reset on
	 * @param subscriptionName - name of subscription
	 * @param tableOwner 
	 * @param tableName 
	 * @param numberOfStats - number of stats in request
	 * @param statIds - array of stat ids
	 * 
	 * @return whether the send was successful
	 */
	public boolean sendResetStatsMaxValues(int destination, byte agentType, byte contextObjectType,
			String subscriptionName, String tableOwner, String tableName, 
			int numberOfStats, int[] statIds) {

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.MSG_RESET_STAT_MAX_VALUES_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.LOCALE, Locale.getDefault().toString());
		
		detail.setAttribute(CommMsgDefinition.AGENT_TYPE, Byte.toString(agentType));
		detail.setAttribute(CommMsgDefinition.CONTEXT_OBJECT_TYPE, Byte.toString(contextObjectType));
		detail.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, subscriptionName);
		detail.setAttribute(CommMsgDefinition.TABLE_OWNER, tableOwner);
		detail.setAttribute(CommMsgDefinition.TABLE_NAME, tableName);
		detail.setAttribute(CommMsgDefinition.NUM_RECORDS, Integer.toString(numberOfStats));
		
		for (int i = 0; i < numberOfStats; i++) {
			detail.setAttribute(CommMsgDefinition.STAT_ID, Integer.toString(statIds[i]), i);
		}
		return sendMessage(destination, CommMsgDefinition.UNDEFINED_CORRELATOR, detail);
	}

	/**
	 * This method creates a comm detail to toggle the statistics monitoring at the agent
	 * 
	 * @param destination - excluded user (all users and destination filtered by client
	 * @param toggleAction - stop/start historical stats
	 * 
	 * @return whether the send was successful
	 */
	public boolean sendToggleHistoricalStats(int destination, String toggleAction) {

		CommDetail detail = new CommDetail();

		detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.MSG_TOOGLE_HISTORICAL_STATS_REQ_ID));

		detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));

		detail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		detail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		detail.setAttribute(CommMsgDefinition.LOCALE, Locale.getDefault().toString());
		
		detail.setAttribute(CommMsgDefinition.TOGGLE_HISTORICAL_STATS_ACTION, toggleAction);

		return sendMessage(destination, CommMsgDefinition.UNDEFINED_CORRELATOR, detail);
	}
	
	/**
	 * Sends a request to the Monitor Agent to try to determine if this
	 * monitoring connection is still working.  If too many heartbeats
	 * have been missed, we'll attempt to reconnect instead.
	 */
	private boolean sendHeartBeatRequest() {
		boolean heartBeatSent = false;

		// a heartbeat still pending means the agent did not answer the last one
		if (pendingHeartBeat && Log.isLoggingEnabled()) {
			Log.write("MONITOR Agent failed to reply to heartbeat: " + agentName + "@" + port +
					" totalMissedHeartBeats: " + this.totalMissedHeartBeats + " connectionAttempt: " + this.connectionAttempt);
		}

		if (missedHeartBeats.intValue() > CommandLineArguments.getHeartBeatThreshold().intValue()) {
			// More than allowed heartbeats were missed.
			// Notify the user and try to re-connect.
			
			if (reportMonitorUpdates) {
				notifyListenersMessageLogged("Monitor missed " + missedHeartBeats + " heartbeats.");
			}
			
			Log.write("Heartbeat failed for agent: " + agentName + "@" + port);
			
			// we have too many outstanding heartbeats, set this boolean
			//  to true so we won't notify on reconnect
			heartBeatFailed = true;
			
			try {
				// try to reconnect -- this is where we decide to be nice or not
				doRetryConnection();
				
			} catch (Exception e) {
				Log.write("Retry monitor connection failed for agent: " + agentName + "@" + port);
			}
		} else {
			// everything seems ok, send the heartbeat message
			CommDetail detail = new CommDetail();
			detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.HEARTBEAT_REQ_ID));
			detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(CommMsgDefinition.MESSAGE_VERSION));
			
			detail.setAttribute(CommMsgDefinition.HANDLE, "");
			detail.setAttribute(CommMsgDefinition.WINDOW_ID, userSessionId);
			heartBeatSent = sendMessage(CommMsgDefinition.UNDEFINED_DESTINATION, CommMsgDefinition.UNDEFINED_CORRELATOR, detail);
		}
		if (heartBeatSent) {
			pendingHeartBeat = true;
		}
		return heartBeatSent;
	}

	/**
	 * Reads a message from communications.
	 * 
	 * @return the communications message
	 * @throws Exception
	 */
	private byte[] readMessage() throws Exception {
		byte[] buffer = null;
		// try to use the connection time out, if not set, use 3 mins
		int socketTimeout = 180000;
		int timeOut = ConnectionManager.getInstance().getConnectionTimeOut();
		if (timeOut > 0) {
			socketTimeout = timeOut;
		}

		// read a message from communications
		com.galtetix.common.comms.v50.Message m = Comms.readControl(queueTag, socketTimeout);
		if (m != null)
			buffer = m.body;

		Debug.printCommsMessage(buffer, false);

		return buffer;
	}

	/**
	 * This method authenticates the user to the locator
	 * 
	 * @return true if authentication was successful
	 */
	private boolean authenticate() {
		boolean authenticateSuccessful = false;
		CommDetail authDetail;
		byte[] buffer;
		boolean log;

		// authenticate again
		log = Log.isLoggingEnabled();
		if (log) {
			Log.write("MONITOR authenticating " + accessServerHostNameIdentifier + "@" + ConnectionManager.getInstance().getListeningPort() );
		}
		authDetail = new CommDetail();
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer
				.toString(CommMsgDefinition.AUTHENTICATE_USER_TO_TS_REQ_ID));
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer
				.toString(CommMsgDefinition.MESSAGE_VERSION));

		authDetail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		authDetail.setAttribute(CommMsgDefinition.USER_NAME, userName);
		authDetail.setAttribute(CommMsgDefinition.AGENT_NAME, agentName);
		authDetail.setAttribute(CommMsgDefinition.AUTH_USER, dbUser);
		authDetail.setAttribute(CommMsgDefinition.AUTH_PWD, dbPassword);
		authDetail.setAttribute(CommMsgDefinition.PORT, Integer
				.toString(ConnectionManager.getInstance().getListeningPort()));
		authDetail.setAttribute(CommMsgDefinition.HOST_NAME, this.accessServerHostNameIdentifier);

		if (sendMessage(CommMsgDefinition.UNDEFINED_DESTINATION, CommMsgDefinition.UNDEFINED_CORRELATOR, authDetail)) {
			try {
				buffer = readMessage();
				processMessage(buffer);

				startMessageReader(); // now the message reader can be started 
				// MonitorAgent has registered us with the port fix

				authenticateSuccessful = true;
			} catch (Exception e) {
				if (reportMonitorUpdates) {
					notifyListenersMessageLogged("Monitor authentication failed: " + e.getMessage());
				}
				
				Log.write("An error occurred authenticating connection to: " + agentName, e);

				buffer = null;
				notifyListenersConnectionLost();
			}
		}

		return authenticateSuccessful;
	}

	/**
	 * Starts a comms thread which reads ICE server messages.
	 */
	private void startMessageReader() {
		controlReader = new ControlCommReader(queueTag);
		controlReader.start();
	}

	/**
	 * Unauthenticates the user with Monitor Agent
	 */
	private void unauthenticate() {
		CommDetail authDetail;
		if (Log.isLoggingEnabled()) {
			Log.write("MONITOR unauthenticating " + agentName);
		}
		authDetail = new CommDetail();
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer
				.toString(CommMsgDefinition.UNAUTHENTICATE_USER_TO_TS_REQ_ID));
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer
				.toString(CommMsgDefinition.MESSAGE_VERSION));
		authDetail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		authDetail.setAttribute(CommMsgDefinition.USER_SESSION_ID, userSessionId);
		authDetail.setAttribute(CommMsgDefinition.USER_NAME, userName);
		authDetail.setAttribute(CommMsgDefinition.AGENT_NAME, agentName);
		authDetail.setAttribute(CommMsgDefinition.PORT, Integer
				.toString(ConnectionManager.getInstance().getListeningPort()));
		authDetail.setAttribute(CommMsgDefinition.HOST_NAME, this.accessServerHostNameIdentifier);
		sendMessage(CommMsgDefinition.UNDEFINED_DESTINATION, CommMsgDefinition.UNDEFINED_CORRELATOR, authDetail);
	}

	/**
	 * This method sends a disconnect from agent request
	 */
	private void disconnectFromAgent() {
		CommDetail authDetail;
		
		if (Log.isLoggingEnabled()) {
			Log.write("MONITOR disconnecting " + agentName);
		}
		authDetail = new CommDetail();
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(CommMsgDefinition.DISCONNECT_TS_AGENT_REQ_ID));
		authDetail.setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
		authDetail.setAttribute(CommMsgDefinition.USER_NAME, userName);
		authDetail.setAttribute(CommMsgDefinition.AGENT_NAME, agentName);
		authDetail.setAttribute(CommMsgDefinition.PORT, Integer.toString(ConnectionManager.getInstance().getListeningPort()));
		authDetail.setAttribute(CommMsgDefinition.HOST_NAME, this.accessServerHostNameIdentifier);
		sendMessage(CommMsgDefinition.UNDEFINED_DESTINATION, CommMsgDefinition.UNDEFINED_CORRELATOR, authDetail);
	}

	/**
	 * Cancels the heart beat timer
	 */
	private void cancelHeartBeat() {
		synchronized (heartBeat) {
			if (heartBeatTask != null) {
				heartBeatTask.cancel();
				heartBeatTask = null;
			}
			if (heartBeat != null) {
				
				if (reportMonitorUpdates) {
					notifyListenersMessageLogged("Stopping monitor heartbeat process.");
				}
				
				// stop our heart beat process
				if (Log.isLoggingEnabled()) {
					Log.write("MONITOR canceling heartbeat process for " +
							this.hostName + "@" + this.port);
				}
				heartBeat.cancel();
				heartBeat = null;
			}
		}
	}

	/**
	 * Clears the list of listeners
	 */
	private void clearListeners() {
		synchronized(this.listeners) {
			this.listeners.clear();
		}
	}
	
	/**
	 * Terminates the connection for this instance
	 * 
	 * @param retry Indicates whether we we are disconnecting to attempt a
	 * 		  re-connect (e.g. in the case of a heart beat lost, etc)
	 */
	public void terminateConnection(boolean retry) {
		if (reportMonitorUpdates) {
			notifyListenersMessageLogged("Monitor connection terminated (retry: " + retry + ").");
		}
		
		if (Log.isLoggingEnabled()) {
			Log.write("MONITOR terminating connection for " + hostName + "@" +
					port + " with retry " + retry);
		}

		// set the instance's termination flag
		this.terminating = !retry;

		// cancel the heartbeat on disconnect
		if (heartBeat != null) {
			cancelHeartBeat();
		}

		if (controlReader != null) {
			// stop the control reader thread as we are disconnecting
			controlReader.shutdown(true);
			controlReader = null;
		}

		// make sure our correlatedMessage is clear
		Map map = correlatedMessageDetailMap;
		if (map != null) {
			// discard of our hash map
			synchronized (map) {
				map.clear();
				correlatedMessageDetailMap = null;
			}
		}

		// make sure we have a valid state
		if (state != MonitorAgentConnection.STATE_DISCONNECTED) {

			if (!retry) {
				// decrement our number of connections
				decrementConnectionCount();
			}
			// set state to disconnected
			setState(MonitorAgentConnection.STATE_DISCONNECTED);

			// explicitly disconnect from the Monitor Agent
			Comms.disconnect(connect);
			connect = null;

			// shutdown the queue
			Comms.close(queueTag);
		} else if (connect != null) {
			// a connection that never reached the connected state is released as well
			Comms.disconnect(connect);
			connect = null;
			Comms.close(queueTag);
		}		
	}

	/**
	 * Handles a HEARTBEAT message request from the Monitor Agent.
	 * 
	 * @param agentId Identifies the Monitor Agent that sent the message.
	 * @param handle Identifies some state data that the Monitor Agent wants
	 * 		  returned with the reply
	 */
	private void handleHeartbeatMessage(String agentId, String handle) {
		CommDetail authDetail;
		authDetail = new CommDetail();
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer
				.toString(CommMsgDefinition.HEARTBEAT_RSP_ID));
		authDetail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer
				.toString(CommMsgDefinition.MESSAGE_VERSION));
		authDetail.setAttribute(CommMsgDefinition.WINDOW_ID, agentId);
		authDetail.setAttribute(CommMsgDefinition.HANDLE, handle);
		sendMessage(CommMsgDefinition.UNDEFINED_DESTINATION, CommMsgDefinition.UNDEFINED_CORRELATOR, authDetail);
	}

	/**
	 * Handles the reply from  Monitor Agent to a HEART_BEAT request
	 * which was previously sent.
	 */
	private void handleHeartBeatMessageReturn() {
		synchronized(heartBeatLock) {
			pendingHeartBeat = false;
			totalMissedHeartBeats--;
			missedHeartBeats = missedHeartBeats.intValue() - 1;
		}
	}

	/**
	 * This method takes a comms detail object and sends the comm message
	 * to Monitor Agent.
	 * 
	 * @param destination Number identifies whether the message should be sent
	 * 		  to one particular User connection to the Monitor Agent (if this
	 * 		  Monitor Agent has multipel connections) or to all of them.
	 * @param correlator Identification number for the message if it's likely to
	 * 		  resault (eventually) 
	 * @param detail the comm detail object to send
	 * @return true if the message was sent successfully to the Monitor Agent
	 */
	private boolean sendMessage(int destination, int correlator, CommDetail detail) {
		if (Log.isLoggingEnabled()) {
			String name = detail.getAttribute(CommMsgDefinition.MESSAGE_ID_KEY);
			int key = -1;
			try {
				key = Integer.parseInt(name);
				switch (key) {
					case CommMsgDefinition.CONNECT_TS_AGENT_REQ_ID:
						name = "CONNECT_TS_AGENT_REQ_ID";
						break;
					case CommMsgDefinition.DISCONNECT_TS_AGENT_REQ_ID:
						name = "DISCONNECT_TS_AGENT_REQ_ID";
						break;
					case CommMsgDefinition.AUTHENTICATE_USER_TO_TS_REQ_ID:
						name = "AUTHENTICATE_USER_TO_TS_REQ_ID";
						break;
					case CommMsgDefinition.UNAUTHENTICATE_USER_TO_TS_REQ_ID:
						name = "UNAUTHENTICATE_USER_TO_TS_REQ_ID";
						break;
					default:
						break;
				}
			} catch (Exception exception) {
				// ignore 
			}
			Log .write("MONITOR MESSAGE SEND " + key + " " + name);
		}
		boolean success = false;
		CommMsgRequest request = new CommMsgRequest();
		request.correlator = correlator;
		request.id = destination;
	
		if (converter.detailToMsg(request, detail)) {
			if (Log.isLoggingEnabled()) {
				Log.write("DETAIL->MSG: " + detail);
			}
			byte[] buffer = request.getMsgBuffer();

			try {
				Debug.printCommsMessage(buffer, true);

				if (connect != null) {
					Comms.send(connect.createControlMessage(buffer, true), -1L);
					success = true;
				}
			} catch (Exception e) {
				if (reportMonitorUpdates) {
					notifyListenersMessageLogged("Error occurred sending monitor message: " + e.getMessage());
				}
				
				// do required housekeeping/logging and notification
				this.reportException("Caught an exception sending message to " + 
									 "Monitor Agent. Monitor Agent connection is shutting " + 
									 "down.", e);
				
				try {
					// try to reconnect if possible
					this.doRetryConnection();
				} catch (Exception eg) {
					Log.write("Retry monitor connection failed.");
				}
			}
		} else if (Log.isLoggingEnabled()) {
			Log.write("Could not convert message.");
		}

		return success;
	}

	/**
	 * This method processes messages sent from the Monitor Agent and
	 * forwards the results to the listeners.
	 * 
	 * @param buffer message buffer read from the comms socket
	 * @throws MonitorAgentException when an exception occurs processing the
	 *         message
	 */
	private void processMessage(byte[] buffer) throws MonitorAgentException {
		if (buffer != null) {
			int msgId = converter.getMsgId(buffer);
			int correlator = converter.getCorrelator(buffer);
			int destination = converter.getDestination(buffer);
			if (Log.isLoggingEnabled()) {
				String name = Integer.toString(msgId);
				try {
					switch (msgId) {
						case CommMsgDefinition.CONNECT_TS_AGENT_RSP_ID:
							name = "CONNECT_TS_AGENT_RSP_ID";
							break;
						case CommMsgDefinition.DISCONNECT_TS_AGENT_RSP_ID:
							name = "DISCONNECT_TS_AGENT_RSP_ID";
							break;
						case CommMsgDefinition.AUTHENTICATE_USER_TO_TS_RSP_ID:
							name = "AUTHENTICATE_USER_TO_TS_RSP_ID";
							break;
						case CommMsgDefinition.UNAUTHENTICATE_USER_TO_TS_RSP_ID:
							name = "UNAUTHENTICATE_USER_TO_TS_RSP_ID";
							break;
						default:
							break;
					}
				} catch (Exception exception) {
					// ignore 
				}
				Log .write("MONITOR MESSAGE RECD " + msgId + " " + name);
			}
			
			if (msgId == CommMsgDefinition.CONNECT_TS_AGENT_RSP_ID) { // connect response
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				if (!detail.getAttribute(CommMsgDefinition.RESULT).equals("DM_SUCCESS")) {
					String reason = detail.getAttribute(CommMsgDefinition.REASON);
					MonitorAgentException exception = new MonitorAgentException(reason);
					throw exception;
				} else {
					dbSessionId = detail.getAttribute(CommMsgDefinition.DB_SESSION_ID);
					
					//
					// Capture the capabilities of the Monitor Agent to which we are connected
					//
					this.agentCapabilities = detail.getAttribute(CommMsgDefinition.AGENT_CAPABILITY);
					
					//
					// See if the Monitor Agent has the ability to support error and warning counts
					//
					if (agentCapabilities != null && agentCapabilities.indexOf("ERROR") > -1) {
						this.supportsErrorCounts = true;
					}
				}

			} else if (msgId == CommMsgDefinition.AUTHENTICATE_USER_TO_TS_RSP_ID) { // authenticate response
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);
				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: "+detail);
				}
				if (!detail.getAttribute(CommMsgDefinition.RESULT).equals("DM_SUCCESS")) {
					String reason = detail.getAttribute(CommMsgDefinition.REASON);
					MonitorAgentException exception = new MonitorAgentException(reason);
					throw exception;
				} else {
					userSessionId = detail.getAttribute(CommMsgDefinition.USER_SESSION_ID);
				}
			} else if (msgId == CommMsgDefinition.UNAUTHENTICATE_USER_TO_TS_RSP_ID) { // unauthenticate response
				this.disconnectFromAgent();
			} else if (msgId == CommMsgDefinition.DISCONNECT_TS_AGENT_RSP_ID) { // disconnect response
				this.clearListeners();
				this.terminateConnection(false);
			} else if (msgId == CommMsgDefinition.HEARTBEAT_RSP_ID) { // heartbeat reply
				this.handleHeartBeatMessageReturn();

			} else if (msgId == CommMsgDefinition.SUBSCRIPTION_STATUS_CHANGED_UU_ID) {
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer,detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				String agentType = detail.getAttribute(CommMsgDefinition.AGENT_TYPE);
				if (agentType != null &&
				    agentType.equalsIgnoreCase("P")) {
					Message message = convertDetailToMessage5001(detail, false);

					MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_SUBSCRIPTION_STATUS_UPDATE, message.getSize());

					notifyAllListeners(msgHeader, message);
				}
			} else if (msgId == CommMsgDefinition.ERROR_STATUS_CHANGED_UU_ID) {
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				Message message = convertDetailToMessage5005(detail, false);

				MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_ERROR_STATUS_UPDATE, message.getSize());

				notifyAllListeners(msgHeader, message);

			} else if (msgId == CommMsgDefinition.THRESHOLD_STATE_CHANGED_UU_ID) {
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				Message_5002 messageLatency = (Message_5002) convertDetailToMessage5002(detail, false);

				MsgHeader msgHeaderLatency = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_SUBSCRIPTION_LATENCY_UPDATE, messageLatency.getSize());

				//
				// do not send the message if there are no records to be displayed
				// the next time we ask for the info it might be ok.
				//
				if (messageLatency.hasLatencyRecords()) {
					notifyAllListeners(msgHeaderLatency, messageLatency);
				}
			} else if (msgId == CommMsgDefinition.PERFORMANCE_DATA_RSP_ID) { // performance data reply
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				String agentType = (String) getValueFromCorrelatedMessages(correlator);
				if (agentType == null) {
					if (Log.isLoggingEnabled()) {
						Log.write("Problem finding value for correlator: " + correlator);
					}
				} else {
					if (agentType.equalsIgnoreCase("P")) {
						Message message = convertDetailToMessage5001(detail, true);

						MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_SUBSCRIPTION_STATUS_UPDATE, message.getSize());

						this.notifyListeners(destination, msgHeader, message);
					} else if (agentType.equalsIgnoreCase("S")) {
						Message_5002 messageLatency = (Message_5002) convertDetailToMessage5002(detail, true);

						MsgHeader msgHeaderLatency = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_SUBSCRIPTION_LATENCY_UPDATE, messageLatency.getSize());

						//
						// do not send the message if there are no records to be displayed
						// the next time we ask for the info it might be ok.
						//
						if (messageLatency.hasLatencyRecords()) {
							this.notifyListeners(destination, msgHeaderLatency, messageLatency);
						}
					}

					//
					// If the agent has the ability to support error and warning lists
					// send the update back to the client.
					//
					if (this.supportsErrorCounts) {

						Message_5005 messageErrorCounts = (Message_5005) convertDetailToMessage5005(detail, true);

						MsgHeader msgHeaderErrorCounts = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_ERROR_STATUS_UPDATE, messageErrorCounts.getSize());

						this.notifyListeners(destination, msgHeaderErrorCounts, messageErrorCounts);
					}
				}
			} else if (msgId == CommMsgDefinition.STATISTICS_SNAPSHOT_RSP_ID) { // statistics data reply
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				// the agent type, subscription name and log name missing from the
				// reply are taken from the values stored under the correlator
				Message_5003 messageStatistics = (Message_5003) convertDetailToMessage5003(detail, correlator);

				MsgHeader msgHeaderStatistics = new MsgHeader(0, -MsgConst.MSG_STATISTICS_DATA_UPDATE, messageStatistics.getSize());

				this.notifyListeners(destination, msgHeaderStatistics, messageStatistics);
			} else if (msgId == CommMsgDefinition.DEBUG_SNAPSHOT_RSP_ID) { // debug data reply

				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);
				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}
				Message_5004 messageDebug = (Message_5004) convertDetailToMessage5004(detail, correlator);

				MsgHeader msgHeaderDebug = new MsgHeader(0, -MsgConst.MSG_DEBUG_DATA_UPDATE, messageDebug.getSize());

				this.notifyListeners(destination, msgHeaderDebug, messageDebug);

			} else if (msgId == CommMsgDefinition.HEARTBEAT_REQ_ID) { // heartbeat request from the agent

				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);
				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}
				String windowId = detail.getAttribute(CommMsgDefinition.WINDOW_ID);
				String handle = detail.getAttribute(CommMsgDefinition.HANDLE);

				this.handleHeartbeatMessage(windowId, handle);

			} else if (msgId == CommMsgDefinition.SUBSCRIPTION_LOCK_CHANGED_UU_ID) {
				CommDetail detail = new CommDetail();
				converter.msgToDetail(buffer, detail);

				if (Log.isLoggingEnabled()) {
					Log.write("MSG->DETAIL: " + detail);
				}

				Message_5007 messageLockChanged = (Message_5007) convertDetailToMessage5007(detail);

				MsgHeader msgHeaderLockChanged = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_SUBSCRIPTION_LOCK_CHANGE, messageLockChanged.getSize());

				this.notifyAllListeners(msgHeaderLockChanged, messageLockChanged);

			} else if (msgId != CommMsgDefinition.MSG_MON_STATS_VALUES_RSP_ID && msgId != CommMsgDefinition.MSG_SUBSCRIPTION_STATUS_RSP_ID && msgId != CommMsgDefinition.MSG_TOGGLE_TABLE_STATS_RSP_ID && msgId != CommMsgDefinition.MSG_RESET_STAT_MAX_VALUES_RSP_ID && msgId != CommMsgDefinition.MSG_TOOGLE_HISTORICAL_STATS_RSP_ID) {
				// other messages are ignored, except 56913 which is passed on to all listeners
				if (msgId == CommMsgDefinition.STATISTICS_UU_ID) {
					byte[] messageBody = converter.getMsgPayload(buffer);

					Message_5008 message = new Message_5008();

					try {
						message.setReturnMessage(0, new String[0], hostName, Integer.parseInt(port),
								Integer.valueOf(-1), msgId, messageBody.length, messageBody);
					} catch (Exception excp) {
						Log.write("Could not set return message for 5008.", excp);
					}

					MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_RECEIVED_PACKED_MONITOR_AGENT_MESSAGE, message.getSize());

					this.notifyAllListeners(msgHeader, message);
				}
			} else {
				byte[] messageBody;
				
				//
				// Retrieve the body of the message from the byte buffer
				//
				messageBody = converter.getMsgPayload(buffer);

				Integer messageCorrelator = new Integer(-1);
				
				if (msgId == CommMsgDefinition.MSG_MON_STATS_VALUES_RSP_ID ||
						msgId == CommMsgDefinition.MSG_SUBSCRIPTION_STATUS_RSP_ID || 
						msgId == CommMsgDefinition.MSG_RESET_STAT_MAX_VALUES_RSP_ID) {
					// retrieve the value stored under the correlator
					messageCorrelator = (Integer) getValueFromCorrelatedMessages(correlator);
					
					if (msgId == CommMsgDefinition.MSG_MON_STATS_VALUES_RSP_ID) {
						Debug.printStatMessage("<<<== correlator: " + correlator + 
								", messageCorrelator: " + messageCorrelator);
					}
					
					if (messageCorrelator == null) {
						if (Log.isLoggingEnabled()) {
							Log.write("Problem finding value for correlator: " + correlator);
						}
						messageCorrelator = new Integer(-1);
					}
				}

				//
				// just send a GENERIC reply message so we have something back
				//
				Message_5008 message = new Message_5008();

				try {
					message.setReturnMessageAndSetStatus(hostName, Integer.parseInt(port), messageCorrelator, msgId, messageBody.length, messageBody);

				} catch (Exception excp) {
					Log.write("Could not set return message for 5008.", excp);
				}

				MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_RECEIVED_PACKED_MONITOR_AGENT_MESSAGE, message.getSize());

				this.notifyListeners(destination, msgHeader, message);
			}
		}
	}

	/**
	 * This method converts a CommDetail record representing debug data to
	 * a Message5004 which can be sent to the clients
	 * 
	 * @param detail the comm detail object received from Monitor Agent
	 * @param correlator the correlator 
	 * 
	 * @return a Message5004 representing the debug data
	 */
	private Message convertDetailToMessage5004(final CommDetail detail, final int correlator) {

		Message_5004 message = new Message_5004();

		String subscriptionName =
			detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);

		DebugCorrelatorValues correlatedValues = (DebugCorrelatorValues) getValueFromCorrelatedMessages(correlator); 
		
		String agentType = "P";

		if (correlatedValues != null) {
			agentType = correlatedValues.getAgentType();
		} else {
			Log.write("Could not find the correlated value for message 50034 " + 
					" Correlator: " + correlator);
		}
		
		if (subscriptionName == null) {
			subscriptionName = "";

			if (correlatedValues != null) {
				subscriptionName = correlatedValues.getSubscriptionName();
			}

			message.setSubscriptionName(subscriptionName);
		}

		int numRecords = Integer.parseInt(
				detail.getAttribute(
						CommMsgDefinition.NUM_RECORDS));

		MonitorAgentRecord[] records = null;

		if (numRecords > 0) {
			records = new MonitorAgentRecord[numRecords];

			for (int i = 0; i < numRecords; i++) {
				records[i] = new MonitorAgentRecord();

				String name =
					detail.getAttribute(
							CommMsgDefinition.FIELD_NAME,
							i);

				records[i].setFieldName(name);

				String value =
					detail.getAttribute(
							CommMsgDefinition.FIELD_VALUE,
							i);

				records[i].setFieldValue(value);
			}
		} else {
			records = new MonitorAgentRecord[0];
		}

		//
		// fill in the return message
		//
		try {
			message.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port), 
					agentType, subscriptionName, records);

		} catch (Exception exception) {
			if (Log.isLoggingEnabled()) {
				Log.write("Could not set return message for 5004.", exception);
			}
		}

		return message;
	}
	
	/**
	 * This method converts a CommDetail record representing stats data to a Message5003
	 * which can be sent to the clients
	 * 
	 * @param detail the comm detail object received from Monitor Agent
	 * @param correlator the correlator to obtain access to the values set
	 *                   in the detail that was sent to the agent
	 *                   
	 * @return a Message5003 representing the statistics data
	 */
	private Message convertDetailToMessage5003(final CommDetail detail, final int correlator) {

		Message_5003 message = new Message_5003();

		String subscriptionName = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);

		StatisticsCorrelatorValues statisticsValues = (StatisticsCorrelatorValues) getValueFromCorrelatedMessages(correlator);

		String agentType = "S";

		if (statisticsValues != null) {
			agentType = statisticsValues.getAgentType();
		} else if (Log.isLoggingEnabled()) {
			Log.write("Could not find the correlated value for message 5003." + 
					" Correlator: " + correlator);
		}

		if (subscriptionName == null) {
			subscriptionName = "";

			if (statisticsValues != null) {
				subscriptionName = statisticsValues.getSubscriptionName();
			}

			message.setSubscriptionName(subscriptionName);
		}

		String logName = detail.getAttribute(CommMsgDefinition.LOGFILE_NAME);
		if (logName == null) {
			logName = "";

			if (statisticsValues != null) {
				logName = statisticsValues.getLogName();	
			}
		}

		int numRecords = Integer.parseInt(
				detail.getAttribute(
						CommMsgDefinition.NUM_RECORDS));

		MonitorAgentRecord[] records = null;

		if (numRecords > 0) {
			records = new MonitorAgentRecord[numRecords];

			for (int i = 0; i < numRecords; i++) {
				records[i] = new MonitorAgentRecord();

				String name = detail.getAttribute(
						CommMsgDefinition.FIELD_NAME, i);

				records[i].setFieldName(name);

				String value = detail.getAttribute(
						CommMsgDefinition.FIELD_VALUE, i);

				records[i].setFieldValue(value);
			}
		} else {
			records = new MonitorAgentRecord[0];
		}

		//
		// fill in the return message
		//
		try {
			message.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port), 
					agentType, subscriptionName, logName, records);

		} catch (Exception exception) {
			if (Log.isLoggingEnabled()) {
				Log.write("Could not set return message for 5003.", exception);
			}
		}

		return message;
	}

	/**
	 * This method converts a CommDetail record representing performance data to
	 * a Message5001 which can be sent to the clients
	 * 
	 * @param detail the comm detail object received from Monitor Agent
	 * @param isPerformanceData is the detail record for getting performance data
	 *                          or is it an unsolicited message?
	 *                          
	 * @return a Message5001 representing the performance data
	 */
	private Message convertDetailToMessage5001(final CommDetail detail, boolean isPerformanceData) {

		Message_5001 message = new Message_5001();

		String subscriptionName = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);
		String subscriptionState = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_STATE);
		String subscriptionStatus = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_STATUS);

		//
		// fill in the return message
		//
		try {
			message.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port), 
					isPerformanceData, subscriptionName, subscriptionState, subscriptionStatus);
		} catch (Exception exception) {
			if (Log.isLoggingEnabled()) {
				Log.write("Could not set return message for 5001.", exception);
			}
		}

		return message;
	}

	/**
	 * This method converts a CommDetail record representing engine latency
	 * information to a Message5002.
	 * 
	 * @param detail the comm detail object received from Monitor Agent
	 * @param isPerformanceData is the detail record for getting performance data
	 *                          or is it an unsolicited message?
	 *                          
	 * @return a Message5002 representing the latency data
	 */
	private Message convertDetailToMessage5002(final CommDetail detail, boolean isPerformanceData) {

		Message_5002 message = new Message_5002();

		String subscriptionName = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);

		boolean thresholdEnabled = false;

		LatencyRecord[] latencyRecord = null;

		//
		// a detail carrying a latency record count has the full latency fields
		//
		if (detail.isAttribute(CommMsgDefinition.LATENCY_COUNT)) {
			String threshold = detail.getAttribute(CommMsgDefinition.THRESHOLD_ENABLED);
			if (threshold != null && threshold.equals("1")) {
				thresholdEnabled = true;
			}

			int numRecords = Integer.parseInt(detail.getAttribute(CommMsgDefinition.LATENCY_COUNT));

			if (numRecords > 0) {
				latencyRecord = new LatencyRecord[numRecords];

				for (int i = 0; i < numRecords; i++) {
					String name = detail.getAttribute(CommMsgDefinition.LATENCY_LOGFILE_NAME, i);
					String value = detail.getAttribute(CommMsgDefinition.LATENCY_VALUE, i);
					long latencyValue = Long.parseLong(value) * 1000;
					value = detail.getAttribute(CommMsgDefinition.THRESHOLD_VALUE, i);
					long thresholdValue = Long.parseLong(value) * 1000;
					value = detail.getAttribute(CommMsgDefinition.THRESHOLD_STATE, i);
					int thresholdState = Integer.parseInt(value);
					long timestamp = 0;

					// we need to get a timestamp from the journal data
					// for the given logName
					int journalRecords = Integer.parseInt(detail.getAttribute(CommMsgDefinition.NUM_RECORDS));

					if (journalRecords > 0) {
						for (int j = 0; j < journalRecords; j++) {
							String logfileName = detail.getAttribute(CommMsgDefinition.LOGFILE_NAME, j);
							if (logfileName.equalsIgnoreCase(name)) {
								value = detail.getAttribute(CommMsgDefinition.SCRAPE_APPLY_TIMESTAMP, j);
								timestamp = Long.parseLong(value) * 1000;
								break;
							}
						}	
					} 

					latencyRecord[i] = new LatencyRecord(name, latencyValue, thresholdValue, thresholdState, timestamp);
				}
			} else {
				latencyRecord = new LatencyRecord[0];
			}
		} else {

			//
			// otherwise the records are read from the per log fields,
			// each of which may be missing
			// 
			int numRecords = Integer.parseInt(detail.getAttribute(CommMsgDefinition.NUM_RECORDS));

			if (numRecords > 0) {
				latencyRecord = new LatencyRecord[numRecords];

				for (int i = 0; i < numRecords; i++) {
					long applyTimestamp = 0;
					long logTimestamp = 0;
					long latencyValue = 0;
					long thresholdValue = 0;
					int thresholdState = 0;

					String name = detail.getAttribute(CommMsgDefinition.LOGFILE_NAME, i);

					String value = detail.getAttribute(CommMsgDefinition.SCRAPE_APPLY_TIMESTAMP, i);
					if (value != null) {
						applyTimestamp = Long.parseLong(value) * 1000;
					}

					value = detail.getAttribute(CommMsgDefinition.LOG_TIMESTAMP, i);
					if (value != null) {
						logTimestamp = Long.parseLong(value);
					}

					value = detail.getAttribute(CommMsgDefinition.LATENCY_VALUE, i);
					if (value != null) {
						latencyValue = Long.parseLong(value) * 1000;
					} else {
						latencyValue = applyTimestamp - logTimestamp * 1000;
					}

					value = detail.getAttribute(CommMsgDefinition.THRESHOLD_VALUE, i);
					if (value != null) {
						thresholdValue = Long.parseLong(value) * 1000;
					}

					value = detail.getAttribute(CommMsgDefinition.THRESHOLD_STATE, i);
					if (value != null) {
						thresholdState = Integer.parseInt(value);
					}

					latencyRecord[i] = new LatencyRecord(name, latencyValue, thresholdValue, thresholdState, applyTimestamp);
				}	
			} else {
				latencyRecord = new LatencyRecord[0];
			}
		}

		//
		// fill in the return message
		//
		try {
			message.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port), isPerformanceData,
					subscriptionName, thresholdEnabled, latencyRecord);
		} catch (Exception exception) {
			if (Log.isLoggingEnabled()) {
				Log.write("Could not set return message for 5002.", exception);
			}
		}

		return message;
	}

	/**
	 * This method converts a CommDetail record representing engine information
	 * on the current error and warning count of a subscription to a Message5005.
	 * 
	 * @param detail the comm detail object received from Monitor Agent
	 * @param isPerformanceData is the detail record for getting performance data
	 *                          or is it an unsolicited message?
	 *                          
	 * @return a Message5005 representing the error and warning counts
	 */
	private Message convertDetailToMessage5005(final CommDetail detail, boolean isPerformanceData) {

		Message_5005 message = new Message_5005();

		String subscriptionName = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);
		String agentType = detail.getAttribute(CommMsgDefinition.AGENT_TYPE);

		int errorCount = 0;
		int warningCount = 0;

		try {
			if (isPerformanceData) {
				// a performance data reply carries the counts as bundled fields

				String errorCountString = detail.getAttribute(CommMsgDefinition.ERROR_COUNT, 0);
				String warningCountString = detail.getAttribute(CommMsgDefinition.WARNING_COUNT, 0);

				if (errorCountString != null) {
					try {
						errorCount = Integer.parseInt(errorCountString);
					} catch (NumberFormatException nfe) {
						// the count may be sent as "null", which
						// we do not want to report as an error
						if (!errorCountString.equalsIgnoreCase("null")) {
							if (Log.isLoggingEnabled()) {
								Log.write("Could not parse error count string: " + errorCountString);
							}	
						}
					}	
				}

				if (warningCountString != null) {
					try {
						warningCount = Integer.parseInt(warningCountString);
					} catch (NumberFormatException nfe) {
						// see comment above, this is to handle the case
						// where the warning count sent is null and
						// it would be expected (as per above)
						if (!warningCountString.equalsIgnoreCase("null")) {
							if (Log.isLoggingEnabled()) {
								Log.write("Could not parse warning count string: " + warningCountString);
							}	
						}
					}		
				}
			} else {
				// an unsolicited message carries the counts as plain fields

				errorCount = Integer.parseInt(detail.getAttribute(CommMsgDefinition.ERROR_COUNT));
				warningCount = Integer.parseInt(detail.getAttribute(CommMsgDefinition.WARNING_COUNT));
			}
		} catch (Exception excp) {
			//
			// we need the counts to be accurate....log the error circulate it
			//
			reportException("Exception occurred while processing message 56911.", excp);
		}

		//
		// fill in the return message
		//
		try {
			message.setReturnMessage(0, new String[]{""}, hostName, Integer.parseInt(port), 
					agentType, subscriptionName, errorCount, warningCount);

		} catch (Exception exception) {
			if (Log.isLoggingEnabled()) {
				Log.write("Could not set return message for 5005.", exception);
			}
		}

		return message;
	}

	/**
	 * This method converts a CommDetail record representing engine information
	 * on a user that has locked a replication definition to a Message5007.
	 * 
	 * @param detail the comm detail object received from Monitor Agent
	 * 
	 * @return a Message5007 representing user information for a replication definition
	 */
	private Message convertDetailToMessage5007(final CommDetail detail) {

		Message_5007 message = new Message_5007();

		String agentType = detail.getAttribute(CommMsgDefinition.AGENT_TYPE); 
		// name for subscription or publication
		String subscriptionName = detail.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);
		// host that the engine is running on
		String agentHostName = hostName;
		int agentPort = 0;
		// getting the username that has locked the subscription
		String lockUserName = detail.getAttribute(CommMsgDefinition.LOCK_USER_NAME, 0);
		byte lockState = 0;

		try {
			String agentPortString = port;
			if (agentPortString != null) {
				try {
					agentPort = Integer.parseInt(agentPortString);
				} catch (NumberFormatException nfe) {
					if (Log.isLoggingEnabled()) {
						Log.write("Could not parse agent port string: " + agentPortString);
					}
				}	
			}

			String lockStateString = detail.getAttribute(CommMsgDefinition.LOCK_STATE, 0);

			if (lockStateString != null) {
				try {
					lockState = Byte.parseByte(lockStateString);
				} catch (NumberFormatException nfe) {
					if (Log.isLoggingEnabled()) {
						Log.write("Could not parse lock state string: " + lockStateString);
					}
				}
			}
		} catch (Exception excp) {
			//
			// we need the states to be accurate....log the error circulate it
			//
			reportException("Exception occurred while processing message 56912 .", excp);
		}

		//
		// fill in the return message
		//
		try {
			message.setReturnMessage(0, new String[]{""}, agentType, agentHostName, agentPort,
								subscriptionName, lockUserName, lockState);

		} catch (Exception exception) {
			if (Log.isLoggingEnabled()) {
				Log.write("Could not set return message for 5007.", exception);
			}
		}

		return message;
	}
	
	/**
	 * This method reports a Monitor Agent exception by notifying the listeners
	 * of the error and writing an exception out to the log file.
	 * 
	 * @param problemDescription The problem being reported
	 * @param exception The exception signalling the problem
	 */
	private void reportException(String problemDescription, Exception exception) {
		StringBuffer logMessage = new StringBuffer();
		logMessage.append(problemDescription);
		logMessage.append("\nMonitor Agent - Host: ");
		logMessage.append(hostName);
		logMessage.append(" Port: ");
		logMessage.append(port);
		logMessage.append("\nException caught: \n");
		logMessage.append(exception.getMessage());

		String theMessage = logMessage.toString();
		
		if (reportMonitorUpdates) {
			notifyListenersMessageLogged(theMessage); 
		}

		// write out the exception
		Debug.printString(theMessage);

		if (Log.isLoggingEnabled()) {
			Log.write(theMessage);
		}

		Log.write(theMessage, exception);
	}

	public class ControlCommReader extends CommThread {
		private int queueTag;

		/**
		 * Consturctor
		 * 
		 * @param queueTag the comms tag associated with the message reader
		 */
		public ControlCommReader(int queueTag) {
			super(sourceAppName + ":MonitorMessageReader");
			this.queueTag = queueTag;
		}

		@Override
		public boolean init() {
			// nothing for this special case
			return true;
		}

		@Override
		public void run() {

			com.galtetix.common.comms.v50.Message message;
			int timeOut;
			Thread co = null;

			while (!shutdown) {

				try {
					timeOut = ConnectionManager.getInstance().getMonitorReadTimeout();
					message = Comms.readControl(
							this.queueTag,
							timeOut);
					if (timeOut > -1) {
					    while (message == null) {
					        // the read timed out, check the control channel
					        if (co == null) {
					        	// try and find the control thread
					        	co = getControlChannelThread();
					        }
					        if (co == null || !co.isAlive()) {
					        	// the control channel is gone, we need to quit this madness...
					        	throw new InterruptedException("Control channel gone.");
					        }

					        message = Comms.readControl(
									this.queueTag,
									ConnectionManager.getInstance().getMonitorReadTimeout());
					    }
					}
					if (message != null) {
						Debug.printCommsMessage(message.body, false);
						MonitorAgentConnection.this.processMessage(message.body);
					}
				} catch (MonitorAgentException e) {
					if (Log.isLoggingEnabled()) {
						Log.write("Monitor error: ", e);
					}
				} catch (ConnectionException e) {
					// a comms exception caused the problem below
					// log the error and notify the user
					int cause = e.getFailureCause();

					if (cause == 1 || cause == 2) {
						reportException("Connection to Monitor Agent has been lost. " +
								"Monitor Agent connection is shutting down.", e);
						try {
							// inform the listeners, no re-connect
							handleCommsConnectionLost(false);
						} catch (Exception eg) {
							// don't do anything here as this is the error logging thread
						}
						shutdown = true;
					} else {
						reportException("Exception occurred while reading from comms control queue. " +
								"Trying to reconnect.", e);
						try {
							handleCommsConnectionLost(true);
						} catch (Exception eg) {
							Log.write("Retry monitor connection failed.");
						}
					}
				} catch (InterruptedException eInter) {
					reportException("InterrupedException:  CommsControlReader has been interrupted.", eInter);

					if (!heartBeatFailed) {
						// we got an interrupt for some other reason than
						// a failed heartbeat, shut down
						try {
							handleCommsConnectionLost(false);
						} catch (Exception eg) {
							// don't do anything here as this is the error logging thread
						}
						shutdown = true;	
					} else {
						heartBeatFailed = false;
					}


				} catch (Exception e) {
					if (!shutdown) {
						if (!terminating) {
							reportException("Exception occurred while reading from comms control queue. " +
									"Monitor Agent connection is shutting down.", e);
						}
						terminating = false;
						try {
							handleCommsConnectionLost(false);
						} catch (Exception eg) {
							// don't do anything here as this is the error logging thread
						}
						shutdown = true;
					} else {
						// The message reader has thrown an error yet we have received and
						// processed the shutdown message.
						// This could be because something went wrong whilst disconnecting.
						if (Log.isLoggingEnabled()) {
							Log.write("COMM_READER exception on tag: " + queueTag + " after shutdown already received.");
						}
					}
				} finally {
					co = null;
				}
			}
		}
		
		
		/**
		 * This method returns the comm control thread.  The purpose for this is that
		 *  this monitor thread uses the comms non-blocking mechanism *and* requires
		 *  the control to remain in place to work properly.  If the thread cannot
		 *  be found, this method will return null.
		 *   
		 * @return the monitor agent's comms control thread or null if the thread was not found
		 */
		private Thread getControlChannelThread() {
			String controlChannelName = sourceAppName + ":CO";
			
			Thread foundControlChannel = null;
			CommsThreadGroup myGroup = CommsThreadGroup.getThreadGroup();
			if (myGroup == null) {
				return null;
			}
			Thread[] threads = new Thread[myGroup.activeCount() * 2];  // add some padding
			myGroup.enumerate(threads);

			for (Thread thread : threads) {
				if (thread != null && thread.getName().startsWith(controlChannelName)) {
					foundControlChannel = thread;
					break;	
				}
			}
			if (foundControlChannel != null) {
				return foundControlChannel;
			} else {
				return null;
			}
		}
		
		/**
		 * This method will handle the process for connection lost on comms. If indicated, an attempt
		 * to reconnect will be made, otherwise the listeners are only informed.
		 * 
		 * @param retryConnection whether or not to retry the connection
		 * @throws Exception
		 */
		private void handleCommsConnectionLost(boolean retryConnection) throws Exception {
			if (retryConnection) {
				// let the monitor agent connection make the determination whether or not to retry
				//  or to inform only
				doRetryConnection();
			} else { 
				// no retry was requested, so close down the connection
				// and inform the listeners
				doRetryInformOnly();
			}
		}
	}

	class HeartBeatTask extends TimerTask {

		public void run() {			
			// send a message to the monitor agent to 1) force
			// the agent to notice us so we don't go offline
			// and 2) so other threads will notice the connection
			// isn't available
			sendHeartBeatRequest();
			
			synchronized (heartBeatLock) {
				totalMissedHeartBeats++;
				missedHeartBeats = missedHeartBeats.intValue() + 1;
			}
		}

	}

	private class StatisticsCorrelatorValues {
		private String subscriptionName = "";
		private String logName = "";
		private String agentType = "P";

		public StatisticsCorrelatorValues(String sub, String log, String type) {
			this.subscriptionName = sub;
			this.logName = log;
			this.agentType = type;
		}

		/**
		 * @return the subscriptionName
		 */
		public String getSubscriptionName() {
			if (this.subscriptionName == null) {
				this.subscriptionName = "";
			}
			return this.subscriptionName;
		}

		/**
		 * @return the logName
		 */
		public String getLogName() {
			if (this.logName == null) {
				this.logName = "";
			}
			return this.logName;
		}

		/**
		 * @return the agentType
		 */
		public String getAgentType() {
			return this.agentType;
		}

	}

	private class DebugCorrelatorValues {
		private String subscriptionName = "";
		private String agentType = "P";

		public DebugCorrelatorValues(String sub, String type) {
			this.subscriptionName = sub;
			this.agentType = type;
		}

		/**
		 * @return the subscriptionName
		 */
		public String getSubscriptionName() {
			if (this.subscriptionName == null) {
				this.subscriptionName = "";
			}
			return this.subscriptionName;
		}

		/**
		 * @return the agentType
		 */
		public String getAgentType() {
			return this.agentType;
		}		
	}
	
	/**
	 * This method will perform a doRetryInformOnly operation
	 */
	private void doRetryInformOnly() {
		if (reportMonitorUpdates) {
			notifyListenersMessageLogged("RETRY_INFORM_ONLY monitor connection.");
		}
		
		if (Log.isLoggingEnabled()) {
			Log.write("RETRY_INFORM_ONLY monitor agent connection for: " + agentName + "@" + port);
		}
		
		terminateConnection(false);	// note that decrementConnectionCount is called
		// from here
		notifyListenersConnectionLost();
		this.clearListeners();
	}
	
	/**
	 * This method will decide whether or not to retry the connection
	 * @throws Exception 
	 */
	public void doRetryConnection() throws Exception {
		if (isConnected()) {
		
			// remember now for the window
	        long timenow = System.currentTimeMillis();
	
			if (reportMonitorUpdates) {
				notifyListenersMessageLogged("Retrying connection (attempt: " + this.connectionAttempt + ", missed heartbeats: " + this.missedHeartBeats + ").");
			}
			
			Log.write("Retrying connection to "+ agentName + "@" + port + 
					": connectionAttempt = " + this.connectionAttempt + 
					"; missedHeartBeats = " + this.missedHeartBeats);
			
			// try to reconnect so long as
			// we are below the max number of attempts
	        if (this.connectionAttempt <= this.maximumNumberOfReconnects) {
	
				if (reportMonitorUpdates) {
					notifyListenersMessageLogged("Retrying connection (attempt: " + this.connectionAttempt + ", maximum: " + this.maximumNumberOfReconnects + ").");
				}
	
				if (Log.isLoggingEnabled()) {
					Log.write("RETRY_NICE monitor agent connection for: " + agentName + "@" + port);
				}
				
				terminateConnection(true);	// note that decrementConnectionCount is NOT called
				                      // from here and is not required as we are about to
				                      // reconnect
	
				retryMonitorAgentConnection();
	        } else {
	
	        	// the server might be backed up or jammed up
	        	// give it time to recover..
	        	if (timenow - connectionTimestamp < ((this.maximumNumberOfReconnects * this.heartBeatInterval) + (1000 * 60 * 2))) {
	        		// too many reconnects
	
	        		if (reportMonitorUpdates) {
	    				notifyListenersMessageLogged("Maximum number of reconnections during period exceeded.");
	    			}
					if (Log.isLoggingEnabled()) {
		                Log.write("RETRY_NICE maximum number of reconnects reached.");
					}
					
					// inform the user that no reconnect will happen
					this.doRetryInformOnly();
	        	} else {
	
	        		//reset the reconnection attempts
		    		connectionTimestamp = -1;
		    		connectionAttempt = 0;
		    		if (Log.isLoggingEnabled()) {
		    			Log.write("RETRY_NICE reset reconnection count");
		    			Log.write("RETRY_NICE monitor agent connection for: " + agentName + "@" + port);
		    		}
	
		    		// we will attempt to reconnect
		    		terminateConnection(true);
		    		retryMonitorAgentConnection();
	        	}
	        }
		} else {
			if (Log.isLoggingEnabled()) {
				Log.write("Retry monitor agent connection for: " + agentName + "@" + port +
						" ignored since connection is not established.");
			}
			doRetryInformOnly();
		}

	} // end doRetryConnection

	
	/**
	 * This method attempts a reconnect to the Monitor Agent
	 * This new method attempts to preserve the instance of this
	 * connection. If it cannot reconnect then
	 * notifyListenersConnectionLost will be called.
	 * 
	 * @throws Exception
	 */
	public void retryMonitorAgentConnection()
	throws Exception {

		if (terminating) {
			// we are terminating the connection so ignore
			return;
		}
		
		if (reportMonitorUpdates) {
			notifyListenersMessageLogged("Retrying monitor connection.");
		}
		
		if (Log.isLoggingEnabled()) {
			Log.write("Retrying monitor agent connection for: " +
					agentName + "@" + port);
		}
		
		// discard of our hash map
		// if we have initialised it

		if (correlatedMessageDetailMap != null) {
			correlatedMessageDetailMap.clear();
			correlatedMessageDetailMap = null;
		}

		this.connect = null;	

		//
		// Start comms set up on the connection to the engine.
		//
		if (this.initializeCommsConnection() == true) {

			boolean connected = false;

			try {
				// connect to the agent; a reader retrying its own lost link interrupted itself in
				// terminateConnection, which would end the reads of the handshake at once
				Thread.interrupted();
				connected = this.connect(true);
			} catch (Exception e) {
				connected = false;
			} finally {	
				// a failed handshake or authentication has already notified the
				// listeners, which also discarded the map
				if (!connected && correlatedMessageDetailMap != null) {
					if (reportMonitorUpdates) {
						notifyListenersMessageLogged("Could not connect. Notifying connection lost and stopping message reader.");
					}
					
					Log.write("Could not reconnect to: " + agentName + "@" + port +
							".  Notifying listeners that connection is lost and " +
					"stopping message reader.");
					this.notifyListenersConnectionLost();
				}
			}
		}
	} // end retryMonitorAgentConnection
	
	/**
	 * This method performs the termination process - this method should not be 
	 *  relied upon in any situation where a graceful shutdown is possible.
	 */
	public void terminate() {
		this.terminateConnection(false);
		this.clearListeners();
	}
	
	public void debugServer(PrintStream out, int i) {
		out.println("   -- monitorAgentConnection["+i+"]");
		out.println("      -- agent:"+this.hostName+"@"+this.port);
		out.println("      -- connections:"+this.getConnectionCount());
		out.println("      -- totalMissedHeartBeats:"+this.totalMissedHeartBeats);
		out.println("      -- missedHeartBeats:"+this.missedHeartBeats + " max:"+CommandLineArguments.getHeartBeatThreshold());
		out.println("      -- connectionAttempt:"+this.connectionAttempt+" max:"+this.maximumNumberOfReconnects);
		switch (this.state) {
		case MonitorAgentConnection.STATE_DISCONNECTED:	out.println("      -- state:DISCONNECTED");	break;
		case MonitorAgentConnection.STATE_CONNECTING:	out.println("      -- state:CONNECTING");	break;
		case MonitorAgentConnection.STATE_CONNECTED:	out.println("      -- state:CONNECTED");		break;
		}
	}
	
	public String getUserName() {
		return this.userName;
	}
}
