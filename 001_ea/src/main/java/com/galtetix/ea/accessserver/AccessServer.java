/*
 * Starts the access server: a static block loads VERSION and BUILD from the manifest when the
 * class loads, then main scans the command-line options, opens logging and debugging, and hands
 * the parsed settings to the ConnectionManager singleton. Options are matched case-insensitively
 * in one pass, and option errors are written only while Log.isLoggingEnabled() reports true, so a
 * bad value listed before a log option may go unrecorded. An unrecognised option prints help and
 * ends the process at once. After the scan, main calls initializeComms, then chooses an LDAP mode,
 * then calls initialize, in that order.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.AccessManifest;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;

public class AccessServer {
    /**
     * Fallback folder returned by getLogFolder while logFolder is null or empty.
     */
    private static final String LOGFOLDER = "log";
    public static final String DEBUGPREFIX = "trc";
    public static final String LOGPREFIX = "log";
    public static final String LOGERRORX = "x";
    public static final String LOG_FILE_EXT = ".txt";
    /**
     * Replaced by the static block below with the manifest's values as soon as the class loads.
     */
    public static String VERSION = "";
    public static String BUILD = "";

    /**
     * Public and mutable; an empty string counts the same as null in getLogFolder.
     */
    public static String logFolder = null;

    static {
        // read version and build number from the manifest
        AccessManifest mf = new AccessManifest(new Utilities());
        VERSION = mf.getVersion();
        BUILD = mf.getBuildNo();
    }

    public static String getLogFolder()
    {
        if (logFolder != null && logFolder.length() != 0) {
            return logFolder;
        }
        return LOGFOLDER;
    }

    public static void main(String[] args) {

        //
        // subsystem initialization
        //
        boolean logOpen = false;
        // debug and debugConsole are applied only after all options are read, so the last
        // debug-style option decides whether debug output goes to the console.
        boolean debug = false;
        boolean debugConsole = false;
        boolean debugMessageIds = false;
        // portOption records that a bare numeric argument has already been taken as the port, so a
        // second bare argument is rejected.
        boolean portOption = false;
        boolean isBadOption = false;
        // Listening port used when no bare numeric argument is given.
        int port = 10101;
        String localAddress = null;
        // Stays 0 unless a local_port option in 1..65535 is given; a null localAddress likewise
        // means no local_address option was seen.
        int localPort = 0;

        //
        // Monitor Agent parameters
        // 
        int monitorReadTimeout = 2000;  // ms
        // These defaults reach initialize unchanged unless a valid monitorReadTimeout: or
        // monitorHeartBeat: option replaces them.
        int monitorHeartBeat = 60000;   // ms
        //
        // Set default value of localPortsCount to 1
        //
        int localPortsCount = 1;
    
        // 
        // inetd option
        //
        boolean inetdOption = false;
    
        // Scan for debug and log options and do appropriate processing
        for(int i = 0; i < args.length; i++)
        {
            // "log" and "log:truncate" are handled identically; logOpen is shared with
            // log:console, so only the first of any of these opens the log and later ones are
            // reported as ignored.
            if((args[i].equalsIgnoreCase("log")) ||
               (args[i].equalsIgnoreCase("log:truncate"))) {
                if(!logOpen) {
                    logOpen = true;
                    Log.startLogging(false);  
                    // The start message is written only if startLogging actually left logging
                    // enabled.
                    if (Log.isLoggingEnabled()) {
                        Log.write("Access Server started.");
                    }
                } else {
                    if (Log.isLoggingEnabled()) {
                        Log.write("Invalid option '" + args[i] + "' (ignored), log already open.");
                    }
                }
            }
            else if(args[i].equalsIgnoreCase("log:console")) {
                if(!logOpen) {
                    logOpen = true;
                    Log.startLogging(true);
                    if (Log.isLoggingEnabled()) {
                        Log.write("Access Server started.");
                    }
                } else {
                    if (Log.isLoggingEnabled()) {
                        Log.write("Invalid option '" + args[i] + "' (ignored), log already open.");
                    }
                }
            }
            else if(args[i].equalsIgnoreCase("inetd")) {
                inetdOption = true;
                // inetdOption is registered with Debug right away and also passed to initialize
                // after the scan.
                Debug.setInetd();
            }
            else if (args[i].equalsIgnoreCase("debug") || 
                     args[i].equalsIgnoreCase("debugMonitorAgent")) {
                // debugMonitorAgent is treated exactly like debug; resetting debugConsole means
                // "debug:console debug" ends with console output off.
                debug = true;
                debugConsole = false;
            }
            else if(args[i].equalsIgnoreCase("debug:console")) {
                debug = true;
                debugConsole = true;
            }
            else if(args[i].equalsIgnoreCase("debug:messages")) {
                debug = true;
                // Enables debugging with message ids but leaves the console choice made by earlier
                // options untouched.
                debugMessageIds = true;
            }
            else if(args[i].length() > 19 && 
                    args[i].substring(0, 19).equalsIgnoreCase("monitorReadTimeout:")) {
                // 
                // read monitorReadTimeout:MILLISECONDS, -1 is accepted as well
                //   
                try {
                    // The length check demands at least one character after the colon, so a bare
                    // "monitorReadTimeout:" falls through to the port branch and fails there. The
                    // value is unboxed from Integer; -1 is kept, while for example 500 is logged
                    // and replaced by 2000, and a non-number gets the same treatment.
                    monitorReadTimeout = new Integer(args[i].substring(19));
                    if (monitorReadTimeout != -1) {
                        if (monitorReadTimeout < 1000) {
                            if (Log.isLoggingEnabled()) {
                                Log.write("Invalid number for monitorReadTimeout parameter: " + args[i] + ".");
                            }
                            monitorReadTimeout = 2000;
                        }
                    }
                } 
                catch (NumberFormatException e) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("Invalid number for monitorReadTimeout parameter: " + args[i] + ".");
                    }
                    monitorReadTimeout = 2000;
                }
            }
            else if(args[i].length() > 17 && 
                    args[i].substring(0, 17).equalsIgnoreCase("monitorHeartBeat:")) { 
                // 
                // read monitorHeartBeat:MILLISECONDS
                //   
                try {
                    // Values under 5000, for example 3000, are logged and reset to 60000; a
                    // non-number is only logged, leaving the value from the default or an earlier
                    // monitorHeartBeat option.
                    monitorHeartBeat = new Integer(args[i].substring(17));
                    if (monitorHeartBeat < 5000) {
                        if (Log.isLoggingEnabled()) {
                            Log.write("Invalid monitor heart beat number: " + args[i] + ", minimum value is 5000.");
                        }
                        monitorHeartBeat = 60000;
                    }
                } 
                catch (NumberFormatException e) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("Invalid number for monitorHeartBeat parameter: " + args[i] + ".");
                    }
                }
            }
            else if(args[i].length() > 14 && 
                    args[i].substring(0, 14).equalsIgnoreCase("local_address:")) {
                // 
                // read local_address:IP_ADDRESS for Access Server
                //  
                localAddress = args[i].substring(14);
            }
            else if(args[i].length() > 11 && 
                    args[i].substring(0, 11).equalsIgnoreCase("local_port:")) {  
                // 
                // read local_port:PORT_NUMBER for Access Server
                //   
                try {
                    // Out-of-range or non-numeric values are logged and leave localPort at its
                    // previous value, 0 if no earlier valid option was given.
                    int local = new Integer(args[i].substring(11));
                    if (local >= 1 && local <= 65535) {
                        localPort = local;
                    } else {
                        if (Log.isLoggingEnabled()) {
                            Log.write("Invalid local_port number: " + args[i] + ".");
                        }
                    }
                }
                catch (NumberFormatException e) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("Invalid number for local_port parameter: " + args[i] + ".");
                    }
                }
            }      
            else if(args[i].length() > 17 && 
                    args[i].substring(0, 17).equalsIgnoreCase("local_port_count:")) {    
                // 
                // read key local_port_count:NUMBER_OF_PORTS 
                //   
                try {
                    // Same rule as local_port: 1..65535 is accepted, anything else is logged and
                    // the count stays at its previous value, 1 by default.
                    int numPorts = new Integer(args[i].substring(17));
                    if (numPorts >= 1 && numPorts <= 65535) {
                        localPortsCount = numPorts;
                    } else {
                        if (Log.isLoggingEnabled()) {
                            Log.write("Invalid number of local_port_count: " + args[i] + ".");
                        }
                    }
                }
                catch (NumberFormatException e) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("Invalid number for local_port_count parameter: " + args[i] + ".");
                    }
                }
            }  
            else if(portOption == false) {
                try {
                    // Any integer is accepted here without a range check; a non-number, or any
                    // bare argument once portOption is set, marks the option bad.
                    port = Integer.parseInt(args[i]);
                    portOption = true;
                } catch(NumberFormatException nfe) {
                    isBadOption = true;                 
                }
            } 
            else {
                isBadOption = true;
            }  
            // Checked inside the loop, so the process exits with status -1 at the first bad
            // option, no later argument is read and ConnectionManager is never reached.
            if(isBadOption) {
                printHelp();
                System.exit(-1);  // force shutdown
            }
        }
        if(debug) {
            // The message-id flag is set before startDebugging, and both run only when some debug
            // option appeared.
            Debug.setDebugMessageIds(debugMessageIds);
            Debug.startDebugging(debugConsole);
        }
    
        //
        // create an instance of the connection manager and have
        // it establish the communications link to the client
        //
        ConnectionManager connectionManager = ConnectionManager.getInstance();

        // initializeComms runs before the LDAP mode is set and before initialize; ldapStandAloneAS
        // takes precedence, selecting mode 3 over mode 1, and if neither holds setLDAPMode is not
        // called.
        connectionManager.initializeComms();
        
        
        // set parameters for LDAP
        if(CommandLineArguments.ldapStandAloneAS())
            connectionManager.setLDAPMode(3);
        else if(CommandLineArguments.ldapAuthOnly())
            connectionManager.setLDAPMode(1);
            
        
        // Receives the parsed values, with a null localAddress and a localPort of 0 when those
        // options were absent, plus the inetd flag.
        connectionManager.initialize( port,                         // listening port  
                                      localAddress,                 // local IP address 
                                      localPort,                    // local port
                                      localPortsCount,              // local ports count              
                                      monitorHeartBeat,             // Monitor Agent heart beat, default 60000 msec
                                      monitorReadTimeout,           // Monitor Agent read on socket timeout 
                                      inetdOption  );               
    }
    
    /**
     * Prints the usage line and then one line per option, each description taken from the default
     * text of a LocalizedErrorMessage keyed by that option.
     */
    private static void printHelp() 
    {
        System.out.print("dmaccessserver [debug] [debug:console] [log] [log:console] ");
        System.out.println("[local_address:] [local_port:#] [local_port_count:#] [#]");
        System.out.println();
        
        System.out.print("  debug              ");
        System.out.println(new LocalizedErrorMessage("PARAM_DEBUG").getDefaultError());

        System.out.print("  debug:console      ");
        System.out.println(new LocalizedErrorMessage("PARAM_DEBUG_CONSOLE").getDefaultError());

        System.out.print("  log                ");
        System.out.println(new LocalizedErrorMessage("PARAM_LOG").getDefaultError());

        System.out.print("  log:console        ");
        System.out.println(new LocalizedErrorMessage("PARAM_LOG_CONSOLE").getDefaultError());

        System.out.print("  local_address:     ");
        System.out.println(new LocalizedErrorMessage("PARAM_LOCAL_ADDRESS").getDefaultError());

        System.out.print("  local_port:#       ");
        System.out.println(new LocalizedErrorMessage("PARAM_LOCAL_PORT").getDefaultError());

        System.out.print("  local_port_count:# ");
        System.out.println(new LocalizedErrorMessage("PARAM_LOCAL_PORT_COUNT").getDefaultError());

        System.out.print("  #                  ");
        System.out.println(new LocalizedErrorMessage("PARAM_PORT").getDefaultError());
        
        System.out.println();
        System.out.println(new LocalizedErrorMessage("PARAM_DESCRIPTION").getDefaultError());

    }


}
