package com.galtetix.ea.accessserver.monitoragent;

import com.galtetix.common.comms.v50.Comms;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.common.Log;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Shares one MonitorAgentConnection per agent host and port among callers and counts its users.
 * The map is also the lock and wait monitor for connection state changes: 0 disconnected, 1
 * connecting, 2 connected.
 */
public class MonitorAgentPool {

  private HashMap monitorAgentConnections = null;
  private int localPort = 0;
  private int localPortsToOpen = 0;
  private volatile boolean resettingComms = false;
  private volatile int retryConnectionCounter;
  // Random number generator.
  private Random random;

  public MonitorAgentPool() {
    if (Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL created");
    monitorAgentConnections = new HashMap();
    int port = ConnectionManager.getInstance().getLocalPort();
    int portsToOpen = ConnectionManager.getInstance().getLocalPortCount();
    random = new Random();
    // When no positive local port is configured, localPort and localPortsToOpen stay 0 and are
    // passed to each new connection as 0.
    if( port > 0 ) {
      // For example, port 5000 with 30 ports gives localPort 5011 and 19 ports to open, which is
      // 5011 to 5029.
      localPort = port + (portsToOpen / 3) + 1;  // Use about 1/3 of the ports plus one.
      // Whatever we skipped at the start of the range has to be chopped off from the number of ports
      // that we open up for remote agents.
      int deltaPortsForAgentConnection = localPort - port;
      localPortsToOpen = portsToOpen - deltaPortsForAgentConnection;
    }
  }

  // a key is the hostname@port of the agent
  private String getMonitorAgentKey(String pHostName, String pPort) {
    // The key ignores user, database and agent name, so all callers for one host and port share a
    // single connection.
    return pHostName + "@" + pPort;
  }

  public MonitorAgentConnection getConnection(String p_MDLocator, String p_DBPlatformName, String p_DBUser, String p_DBPassword, 
      String p_OSPlatformName, String p_UserName, String p_CiAgentName, String p_Port, String p_HostName, MonitorAgentListener p_Listener) throws Exception {

    MonitorAgentConnection connectionToReturn = null; // holds a connection to pass back to the caller
    MonitorAgentConnection newConnection = null; // holds a connection for when we need to connect to something new
    String key = getMonitorAgentKey(p_HostName, p_Port);

    if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL entered getConnection"
        + " mdLocator: " + p_MDLocator
        + " dbPlatformName: " + p_DBPlatformName
        + " dbUser: " + p_DBUser
        + " dbPassword: ********"
        + " osPlatformName: " + p_OSPlatformName
        + " userName: " + p_UserName
        + " agentName: " + p_CiAgentName
        + " port: " + p_Port
        + " hostName: " + p_HostName
        + " listener: " + p_Listener
    );

    synchronized(monitorAgentConnections) {
      // see if we already have a connection to this agent
      MonitorAgentConnection existingConnection = (MonitorAgentConnection)monitorAgentConnections.get(key);
      // check if stale (state 1 is connecting)
      if(existingConnection != null
          && existingConnection.isConnected() == false
          && existingConnection.getState() != 1 ) {
        // A connection that is neither connected nor connecting is dropped, and the else branch
        // below creates a new one.
        Log.write("MONITOR_AGENT_POOL removing connection in pool that was not connected: " + key);
        monitorAgentConnections.remove(key);
        existingConnection.terminate();
        existingConnection = null;
      }
      // if we are resetting Comms AND if the pool is empty, turn off the 'resetting comms' flag
      if( resettingComms && monitorAgentConnections.isEmpty() ) {
        Log.write("MONITOR_AGENT_POOL clearing the resetting Comms flag.");
        resettingComms = false;
      }
      // if it already exists
      if(existingConnection != null) {
        if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL connection already exists.");
        // state 1 is connecting, state 2 is connected
        if(existingConnection.getState() == 1
            || existingConnection.getState() == 2) {
          if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL incrementing count for: " + key);
          // increment the count of things connected
          existingConnection.incrementConnectionCount();
        }
        // don't re-connect, just wait until the other thread finishes connecting
        while(existingConnection.getState() == 1) {
          // wait() releases the pool lock so the connecting thread can set the final state and
          // call notifyAll. notifyAll wakes waiters for every key, so the loop checks the state
          // again.
          try {   
            if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL already connecting.  Wait on the thread for connection:" + key);
            // Wait until we're signalled back by the thread that's doing the connecting.
            monitorAgentConnections.wait();
            // after the wait, exit if the agent state changes from connecting
          } catch(InterruptedException ignored) {
            // An interrupt ends the wait early, and the check below then returns null while the
            // connection is still connecting.
            Thread.currentThread().interrupt();
            break;
          }
        } // end while still connecting
        // have to check if the connection completed
        if(existingConnection.getState() == 2) {
          connectionToReturn = existingConnection;
        } else {
          // connection failed
          if(existingConnection.getState() == 1) {
            // still connecting after an interrupt, so give back the use counted above
            existingConnection.decrementConnectionCount();
          }
          connectionToReturn = null;
        }
      } else {
        if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL creating new MonitorAgentConnection: " + key);
        // need to try to connect
        newConnection = new MonitorAgentConnection(this, p_MDLocator, p_DBPlatformName, p_DBUser, p_DBPassword,
            p_OSPlatformName, p_UserName, p_CiAgentName, p_Port, p_HostName, localPort, localPortsToOpen);
        // Set the heartbeat interval in the MAC itself.
        newConnection.setHeartBeatInterval(ConnectionManager.getInstance().getMonitorHeartBeatInterval());
        newConnection.setState(1);  // set the connecting state so other threads can recognize it
        // The entry goes in before connecting, so later callers for this key find it and wait
        // instead of connecting again.
        monitorAgentConnections.put(key, newConnection);

      }
    } // synchronized

    // at this point we have either retrieved an existing connection or created a new one in the connecting state
    if(newConnection != null) {
      // thread doing connecting
      boolean success = false;
      try {
        // connect runs outside the pool lock, so callers for other agents are not blocked while
        // this one connects.
        success = newConnection.connect(false);
      } catch(Exception e) {
        throw e;
      } finally {
        // This also runs when connect throws. success is then false, so the entry is removed and
        // waiters are woken before the exception propagates.
        if(success) {
          //connect successfully
          // lock the pool to store the connection
          synchronized (monitorAgentConnections) {
            Log.write("MONITOR_AGENT_POOL storing for: " + key + " connection: " + newConnection.hashCode());
            // change the state to connected
            newConnection.setState(2);
            connectionToReturn = newConnection;
            // notify all the threads that are currently waiting on the pool
            monitorAgentConnections.notifyAll();
          }
        } else {
          // on a failed connection, need to notify any threads waiting on the pool
          synchronized (monitorAgentConnections) {
            // Waiters see state 0 and return null. The next getConnection for this key creates a
            // fresh connection.
            Log.write("MONITOR_AGENT_POOL connection failed for: " + key + " connection: " + newConnection.hashCode());
            // on failure, simply remove the failed connection from the pool
            monitorAgentConnections.remove(key);
            // disconnect 
            newConnection.terminate();
            // set state disconnected
            newConnection.setState(0);
            // return null as the connection
            connectionToReturn = null;
            // notify all the threads that are currently waiting on the pool
            monitorAgentConnections.notifyAll();
          }
        }
      }
    }
    // add the listening object to the return data.
    if( connectionToReturn != null ) {
      connectionToReturn.addListener(p_Listener);  
    }
    // for debug
    printPoolContents();
    return connectionToReturn;
  }

  private void printPoolContents() {
    if( Log.isLoggingEnabled() ) {
      synchronized (monitorAgentConnections) {
        Set entries = monitorAgentConnections.keySet();
        Iterator iter = entries.iterator();
        StringBuffer buff = new StringBuffer();
        buff.append("Monitor Connection Pool: ");
        if( !iter.hasNext() ) {
          buff.append("Nothing in the pool");
        } 
        while( iter.hasNext() ) {
          buff.append("\n");
          Object object = iter.next();
          MonitorAgentConnection connection = (MonitorAgentConnection)monitorAgentConnections.get(object);
          buff.append("   Connection: ").append(object.toString()).append(" Count: ").append(connection.getConnectionCount());
        }
        Log.write(buff.toString());
      }
    }
  }

  /**
   * Releases one use of the agent connection. At zero users the connection is removed from the
   * pool and disconnected.
   */
  public void removeConnection(String p_HostName, String p_Port, MonitorAgentListener p_Listener){
    MonitorAgentConnection connection = null;
    if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL entered removeConnection.");
    synchronized(monitorAgentConnections) {
      // get the agent identifier
      String key = getMonitorAgentKey(p_HostName, p_Port);
      connection = (MonitorAgentConnection)monitorAgentConnections.get(key);
      boolean log = Log.isLoggingEnabled();
      if( log ) {
        Log.write("MONITOR_AGENT_POOL removeConnection " + p_HostName + "@" + p_Port + " listener: " + p_Listener);
      }
      // if it already exists.
      if(connection != null) {
        // Only a connected entry is counted down. One that is no longer connected is removed and
        // terminated whatever its count.
        if (connection.isConnected()) {
          if( log ) Log.write("MONITOR_AGENT_POOL --> connection: " + connection.hashCode());
          // decrement and retrieve the current count
          connection.decrementConnectionCount();
          int connectionCount = connection.getConnectionCount();
          // if returns that we are at 0, then remove from the pool
          if( connectionCount <= 0 ) {
            monitorAgentConnections.remove(key);
            // disconnect the connection if the count has gone away
            connection.disconnect();
            connection = null;
          }
          if( log ) Log.write("MONITOR_AGENT_POOL --> connection count: " + connectionCount);
        } else {
          if ( Log.isLoggingEnabled() ) Log.write("MONITOR_AGENT_POOL connection still in pool, but is already disconnected.  Cleaning up: " + connection.hashCode() );
          // if the agent is in the pool, but is not connected, just remove it.  
          monitorAgentConnections.remove(key);
          // disconnect to clean up our internals.
          connection.terminate();
          connection = null;
        }
        if( log ) printPoolContents();
      } else if( log ) {
        Log.write("MONITOR_AGENT_POOL --> no action, no current connection");
        printPoolContents();
      }
    }

    // now that the count has been decremented, make sure we remove ourselves from the listener... but ONLY if the connection
    // is still in use
    if( connection != null  && p_Listener != null) {
      connection.removeListener(p_Listener);
    }
    return;
  }

  /**
   * Tears down every pooled connection, restarts Comms, then reconnects each connection on its own
   * thread. A call made while a reset is still flagged does nothing.
   */
  public void resetComms() {
    if( beginResettingComms() ) {
      if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL: Resetting comms.");
      ArrayList<MonitorAgentConnection> restartList = new ArrayList<MonitorAgentConnection>();
      // The pool is copied under the lock and terminated outside it, so the lock is not held
      // during the teardown.
      synchronized(monitorAgentConnections) {
        // collect all pooled connections
        Set entries = monitorAgentConnections.keySet();
        Iterator iter = entries.iterator();
        while( iter.hasNext() ) {
          Object object = iter.next();
          MonitorAgentConnection connection = (MonitorAgentConnection)monitorAgentConnections.get(object);
          if( connection != null )
            restartList.add(connection);
        }
      }
      // now we have a list of connections to restart.
      for( int i=0; i<restartList.size(); i++) {
        MonitorAgentConnection connection = restartList.get(i);
        if( connection.isConnected() ) {
          try {
            // A failure on one agent is logged, and the remaining connections are still
            // terminated.
            connection.terminateConnection(true);
          } catch( Exception e ) {
            if( Log.isLoggingEnabled() ) Log.write("MONITOR_AGENT_POOL: failed to terminate monitor connection to an agent: ", e);;
          }
        }
      }
      // now reset the comms
      if(Log.isLoggingEnabled()) Log.write("MONITOR_AGENT_POOL: stopping comms and re-initializing.");
      // Comms is stopped only after every connection has been terminated, and it is restarted
      // before any reconnect thread starts.
      Comms.stopComms();
      Comms.initComms("Comms.INI");
      Comms.resetMonitor();
      Comms.startMonitor();
      // now let's restart the pool
      retryConnectionCounter = restartList.size();
      // The counter holds the full count before any thread starts, so a thread that finishes early
      // cannot see zero while others are pending. With no connections no thread would clear the
      // flag, so it is cleared here.
      if( retryConnectionCounter == 0 ) {
        resettingComms = false;
        return;
      }
      // start a thread for each one
      for( int i=0; i<restartList.size(); i++) {
        MonitorAgentConnection connection = restartList.get(i);
        RetryConnection retryConnection = new RetryConnection(connection);
        retryConnection.start();
      }
    }
    return;
  }



  private boolean beginResettingComms() {
    synchronized(monitorAgentConnections) {
      if( resettingComms ) return false;
      resettingComms = true;
      return true;
    }
  }

  /**
   * Synchronized on the pool object, not on the map. The counter never drops below zero.
   */
  private synchronized void decrementRetryCounter() {
    if( retryConnectionCounter > 0 ) {
      retryConnectionCounter--;
    }
    return;
  }

  /**
   * Reconnects one connection after a comms reset. Each thread counts down once, whether or not
   * its reconnect succeeded.
   */
  class RetryConnection extends Thread {
    private MonitorAgentConnection connection = null;

    public RetryConnection(MonitorAgentConnection pAgent) {
      connection = pAgent;
    }

    public void run() {
      try {
        connection.retryMonitorAgentConnection();
      } catch( Exception e) {
        if( Log.isLoggingEnabled() ) Log.write("MONITOR_AGENT_POOL failed to reconnect: ", e);
      }
      // the last retry thread to finish clears the resetting flag
      decrementRetryCounter();
      if( retryConnectionCounter <= 0 ) resettingComms = false;
    }
  } // end class RetryConnection

  public void debugServer(PrintStream out) {
    synchronized(monitorAgentConnections) {
      out.println("   monitorAgentPool count:" + monitorAgentConnections.size());
      out.println("   -- heartbeat:" + ConnectionManager.getInstance().getMonitorHeartBeatInterval());
      if( monitorAgentConnections.size() > 0 ) {
        int index = 0;
        // go through connections in the pool.
        Iterator it = monitorAgentConnections.keySet().iterator();
        while (it.hasNext()) {
          Object key = it.next();
          MonitorAgentConnection connection = (MonitorAgentConnection)monitorAgentConnections.get(key);
          connection.debugServer(out, index);
          index++;
        }
      }
    }
    return;
  }

  // This is to generate an index number. 
  long getRandomIdentifier( ) {
    // A number between 1,000,000,000 and 9,999,999,999 is always ten digits.
    long start = 1000000000L;
    long end = 9999999999L;
    // Scale a random double into the range
    long range = (end - start) + 1;
    // nextDouble is at least 0 and below 1. For example, 0.5 gives 4,500,000,000, so the result is
    // 5,500,000,000.
    long fraction = (long)(range * random.nextDouble());
    long randomNumber = fraction + start;   
    return( randomNumber );
  }

}
