package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Log;

import java.io.PrintStream;

/**
 * This class periodically checks that the connected client sessions are still alive.  The purpose of the
 * class is to prevent a situation where a client silently goes away.  For example,
 * when a client is killed from Task Manager, or a client's machine was turned off.  Clients can detect when
 * the access server connection is lost.  When the access server does not know the client is gone, clients
 * cannot reconnect using the same user id.
 */

public class ClientSessionHeartbeat extends Thread
{

    private int pingInterval;
    private int debugCount;

    public ClientSessionHeartbeat()
    {
        super("ClientSessionHeartbeat");
        debugCount = 0;
        pingInterval = CommandLineArguments.getTCPMessageServerPingInterval();
        if (Log.isLoggingEnabled())
            Log.write("Client session heartbeat interval set to: " + pingInterval);
    }

    /**
     * Thread onset
     */
    public void run()
    {
        boolean runTCPMessageServerPing = true;
        while(runTCPMessageServerPing)
        {
            try
            {
                  sleep(pingInterval);
                  ConnectionManager.getInstance().checkAliveClientSessions();
                  debugServer();
            }
            catch(InterruptedException e)
            {
                Log.write("Encountered exception during ClientSessionHeartbeat:", e);
                runTCPMessageServerPing = false;
            }
        }
    }

    /* dumps the server state to the log on every fourth call while logging is enabled */
    private void debugServer()
    {
        if (Log.isLoggingEnabled())
        {
            if (debugCount == 3)
            {
                PrintStream stream = null;
                try
                {
                    stream = Log.getStream();
                    ConnectionManager.getInstance().debugServer(stream);
                    stream.close();
                }
                finally
                {
                    if (stream != null)
                        stream.close();
                }
                debugCount = 0;
            }
            else
            {
                debugCount++;
            }
        }
    }
}
