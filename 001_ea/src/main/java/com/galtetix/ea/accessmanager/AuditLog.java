package com.galtetix.ea.accessmanager;

import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class AuditLog {

    private File logFile;
    private LogWriterIF logWriter;
    private LogHeader logHeader;
    private boolean logEnabled;
    private BitSet enabledFlag;

    private static AuditLog s_AuditLog = null;
    private static String s_EventSrc = null;

    /**
     * Open the specifed audit log file for reading/writing
     * 
     * @param file is the log file to open
     * @param create creates the log file when it doesn't exist
     */
    public static AuditLog open(File file, boolean create) throws IOException {
        if (!file.exists() && !create) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return new AuditLog(file);
    }

    /**
     * Construct audit log object from given file
     * 
     * @param file is the log file obejct
     */
    protected AuditLog(File file) throws IOException {
        if (file.exists() && (!file.canRead() || !file.canWrite())) {
            throw new IOException("File '" + file.getAbsolutePath() + "' cannot be read/written");
        }

        logFile = file;
        logEnabled = true;
        enabledFlag = new BitSet(Math.max(Math.max(100, 200), Math.max(300, 400)));
        for (int i = enabledFlag.size() - 1; i >= 0; i--) {
            enabledFlag.set(i);
        }
        logWriter = new LogFormat1Writer();

        if (file.length() > 0L) {
            LogReaderIF reader = new LogFormat1Reader();
            DataInputStream in = null;
            try {
                in = new DataInputStream(createInputStream());
                setLogHeader(reader.readHeader(in));
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            setLogHeader(new LogHeader(LogFormat1IF.MAGIC, null));
        }
    }

    /**
     * Get current active AuditLog object
     */
    public static AuditLog getCurrentLog() {
        return (s_AuditLog);
    }

    /**
     * Set current active AuditLog object
     * 
     * @param log is the AuditLog object
     */
    public static void setCurrentLog(AuditLog log) {
        s_AuditLog = log;
    }

    /**
     * Test if logging is enabled
     * 
     * @return true if logging is on; otherwise false
     */
    public boolean isLogEnabled() {
        return (logEnabled);
    }

    /**
     * Enable disable logging
     * 
     * @param enable enable logging if true; otherwise false
     */
    public void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    /**
     * Set event source name for the records in this audit log object
     * 
     * @param eventSrc is the name of event source
     */
    public static void setEventSource(String eventSrc) {
        s_EventSrc = eventSrc;
    }

    /**
     * Enable an audit event
     * 
     * @param id is the event ID
     */
    public void enableAuditEvents(final int id) {
        if (AuditHelper.isGroupID(id))
            enableAuditEvents(AuditHelper.getEventIDsByGroup(id));
        else
            enabledFlag.set(id);
    }

    /**
     * Enable audit events or event groups
     * 
     * @param ids are the event or event group IDs
     */
    public void enableAuditEvents(final int[] ids) {
        for (int i = ids.length - 1; i >= 0; i--)
            if (AuditHelper.isGroupID(ids[i]))
                enableAuditEvents(AuditHelper.getEventIDsByGroup(ids[i]));
            else
                enabledFlag.set(ids[i]);
    }

    /**
     * Disable an audit event
     * 
     * @param id is the event ID
     */
    public void disableAuditEvents(final int id) {
        if (AuditHelper.isGroupID(id))
            disableAuditEvents(AuditHelper.getEventIDsByGroup(id));
        else
            enabledFlag.clear(id);
    }

    /**
     * Disable audit events or event groups
     * 
     * @param ids are the event or event group IDs
     */
    public void disableAuditEvents(final int[] ids) {
        for (int i = ids.length - 1; i >= 0; i--)
            if (AuditHelper.isGroupID(ids[i]))
                disableAuditEvents(AuditHelper.getEventIDsByGroup(ids[i]));
            else
                enabledFlag.clear(ids[i]);
    }

    /**
     * Write an event to the current active audit log file, only basic information is provided.
     * 
     * @param eventID is the event id
     * @param osUserInvolved is the OS user involved in this event
     */
    public static void write(int eventID, String osUserInvolved) {
        write(new AuditLogRecord(eventID, osUserInvolved));
    }

    /**
     * Write an event to the current active audit log file, only basic information is provided.
     * 
     * @param eventID is the event id
     * @param eaUserInvolved is the EA user involved in this event
     * @param comment is the comment of this event
     */
    public static void write(int eventID, String eaUserInvolved, String comment) {
        write(eventID, Utilities.getOSUserName(), eaUserInvolved, "", comment, null, null);
    }

    /**
     * Write an event to the current active audit log file, only basic information is provided.
     * 
     * @param eventID is the event id
     * @param eaUserInvolved is the EA user involved in this event
     * @param comment is the comment of this event
     * @param beforeImage is the audit image object contains event information
     * @param afterImage is the audit image object contains event information
     */
    public static void write(int eventID, String eaUserInvolved, String comment, AuditImageIF beforeImage, AuditImageIF afterImage) {
        write(eventID, Utilities.getOSUserName(), eaUserInvolved, "", comment, beforeImage, afterImage);
    }

    /**
     * write an event to the current active audit log file
     * 
     * @param eventID ID of the event
     * @param eaUserInvolved EA user logged when the event occurred
     * @param agentInvolved is the agent involved in this event
     * @param comment comments of this event
     */
    public static void write(int eventID, String eaUserInvolved, String agentInvolved, String comment) {
        write(eventID, Utilities.getOSUserName(), eaUserInvolved, agentInvolved, comment, null, null);
    }

    /**
     * write an event to the current active audit log file
     * 
     * @param eventID ID of the event
     * @param osUserInvolved OS user logged when the event occurred
     * @param eaUserInvolved EA user logged when the event occurred
     * @param agentInvolved is the agent involved in this event
     * @param comment comments of this event
     * @param beforeImage is the audit image object contains event information
     * @param afterImage is the audit image object contains event information
     */
    public static void write(int eventID, String osUserInvolved, String eaUserInvolved, String agentInvolved, String comment, AuditImageIF beforeImage, AuditImageIF afterImage) {

        AuditLogRecord record =
                new AuditLogRecord(eventID, osUserInvolved, eaUserInvolved, agentInvolved, comment, beforeImage, afterImage);

        write(record);
    }

    /**
     * Write event records to current active audit log file
     * 
     * @param listRecords is an array list of AuditLogRecord objects
     */
    public static void write(ArrayList<AuditLogRecord> listRecords) {
        for (int i = 0; i < listRecords.size(); i++) {
            write(listRecords.get(i));
        }
    }

    /**
     * Write an event record to current active audit log file
     * 
     * @param record is a AuditLogRecord object
     */
    public static void write(AuditLogRecord record) {
        if (s_AuditLog != null) // log current event
            s_AuditLog.log(record);
    }

    /**
     * Write an event record to audit log file
     * 
     * @param record is a AuditLogRecord object
     */
    private void log(AuditLogRecord record) {
        synchronized (logFile) {
            if (Utilities.isAuditLogSettingsStaled()) {
                Utilities.setAuditLogSettings(this);
            }

            if (logEnabled && enabledFlag.get(record.getEventId()))
                try {
                    DefaultAuditEvent event = new DefaultAuditEvent(System.currentTimeMillis(), s_EventSrc, record);
                    saveLogEvent(event);
                } catch (IOException ioe) {
                    if (Log.isLoggingEnabled())
                        Log.write("Auditlog.write failed", ioe);
                }
        }
    }

    /**
     * Return the time stamp of the first record of the audit log
     */
    public long getFirstEventTime() {
        long time = 0L;
        Vector events;
        synchronized (logFile) {
            events = loadLogEvents();
        }
        if (events.size() > 0) {
            DefaultAuditEvent ev = (DefaultAuditEvent) events.elementAt(0);
            time = ev.getTimeStamp();
        }
        return (time);
    }

    /**
     * Enumerate audit records of this log from the beginning.
     * 
     * @param reverse enumerate from latest to oldest if true; otherwise in the order of input
     * @return a Enumeration object
     */
    public Enumeration enumerate(boolean reverse) {
        return enumerate(0L, 0L, reverse);
    }

    /**
     * Enumerate audit records of this log start from the specified event.
     * 
     * @param startTime is the starting event time
     * @param reverse enumerate from latest to oldest if true; otherwise in the order of input
     * @return a Enumeration object
     */
    public Enumeration enumerate(long startTime, boolean reverse) {
        return enumerate(startTime, 0L, reverse);
    }

    /**
     * Enumerate audit records of this log start from the specified event.
     * 
     * @param startTime starting event time
     * @param endTime end event time
     * @param reverse enumerate from latest to oldest if true; otherwise in the order of input
     * @return a Enumeration object
     */
    public Enumeration enumerate(long startTime, long endTime, boolean reverse) {
        if (startTime < 0L)
            startTime = 0L;
        if (endTime < 0L)
            endTime = 0L;

        Vector events;
        synchronized (logFile) {
            events = loadLogEvents();
        }
        return (new EventEnumeration(events, startTime, endTime, reverse));
    }

    /**
     * Truncate the audit log file(delete the file)
     */
    public void truncate() {
        try {
            logFile.delete();
        } catch (SecurityException se) {
        }
    }

    /**
     * Get the audit log header
     */
    public LogHeader getLogHeader() {
        return logHeader;
    }

    /**
     * Set the audit log header
     */
    protected void setLogHeader(LogHeader header) {
        logHeader = header;
    }

    /**
     * Create an input stream for this audit log
     */
    protected InputStream createInputStream() throws IOException {
        return (new FileInputStream(logFile));
    }

    /**
     * Create an output stream for this log
     * 
     * @param append the output stream in append mode if true
     */
    protected OutputStream createOutputStream(boolean append) throws IOException {
        return (new FileOutputStream(logFile.getAbsolutePath(), append));
    }

    /**
     * Load events from log
     */
    private Vector loadLogEvents() {
        boolean corruptionRecover = false;
        Vector vc = new Vector();
        DataInputStream in = null;
        try {
            LogReaderIF reader = new LogFormat1Reader();
            in = new DataInputStream(createInputStream());
            setLogHeader(reader.readHeader(in));
            while (in.available() > 0) {
                try {
                    AuditEventIF event = reader.read(in);
                    if (event != null)
                        vc.addElement(event);
                    else {
                        if (Log.isLoggingEnabled())
                            Log.write("AuditLog.loadLogEvents skipped invalid record.");
                        corruptionRecover = true;
                    }
                } catch (EOFException eofe) {
                    // corruption occured to log, recover it
                    corruptionRecover = true;
                }
            }
        } catch (IOException ioe) {
            corruptionRecover = false;
            if (Log.isLoggingEnabled())
                Log.write("AuditLog.loadLogEvents failed", ioe);
        } catch (Exception e) {
            corruptionRecover = false;
            if (Log.isLoggingEnabled())
                Log.write("AuditLog.loadLogEvents failed", e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ioe) {
            }
        }

        if (corruptionRecover)
            try {
                saveLogEvent(vc.elements(), false);
            } catch (IOException ioe) {
                if (Log.isLoggingEnabled())
                    Log.write("AuditLog.loadLogEvents recovery failed", ioe);
            }
        return (vc);
    }

    /**
     * save log event to log file writing on end
     * 
     * @param event is a AuditEventIF object
     */
    private void saveLogEvent(AuditEventIF event) throws IOException {
        OutputStream out = null;
        try {
            out = createOutputStream(true);
            if (logFile.length() == 0L)
                logWriter.writeHeader(getLogHeader(), out);
            logWriter.write(event, out);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * save log event to log file
     * 
     * @param events collection of AuditEventIF objects
     * @param append append mode if true; rewrite mode if false
     */
    private void saveLogEvent(Enumeration events, boolean append) throws IOException {
        OutputStream out = null;
        try {
            out = createOutputStream(append);
            if (logFile.length() == 0L)
                logWriter.writeHeader(getLogHeader(), out);

            while (events.hasMoreElements()) {
                AuditEventIF ev = (AuditEventIF) events.nextElement();
                logWriter.write(ev, out);
            }

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private class EventEnumeration implements Enumeration {

        Vector events;
        boolean reverse;
        int position;

        long startTime;
        long endTime;

        public EventEnumeration(Vector vc, long startTime, long endTime, boolean reverse) {
            events = vc;
            this.reverse = reverse;
            this.startTime = startTime;
            this.endTime = endTime;

            if (reverse) {
                if (endTime != 0L) {
                    position = -1;
                    for (int i = vc.size() - 1; i >= 0; i--) {
                        AuditEventIF ev = (AuditEventIF) vc.elementAt(i);
                        if (ev.getTimeStamp() <= endTime) {
                            position = i;
                            break;
                        }
                    }
                } else {
                    position = vc.size() - 1;
                }
            } else {
                if (startTime != 0L) {
                    position = vc.size();
                    for (int i = 0; i < vc.size(); i++) {
                        AuditEventIF ev = (AuditEventIF) vc.elementAt(i);
                        if (ev.getTimeStamp() >= startTime) {
                            position = i;
                            break;
                        }

                    }
                } else {
                    position = 0;
                }
            }
        }

        public boolean hasMoreElements() {
            if (reverse) {
                if (position >= 0 && position < events.size()
                        && (startTime == 0L || ((AuditEventIF) events.elementAt(position)).getTimeStamp() >= startTime))
                    return true;
                else
                    return false;
            } else {
                if (position < events.size()
                        && (endTime == 0L || ((AuditEventIF) events.elementAt(position)).getTimeStamp() <= endTime))
                    return true;
                else
                    return false;

            }
        }

        public Object nextElement() {
            if (hasMoreElements())
                if (reverse)
                    return (events.elementAt(position--));
                else
                    return (events.elementAt(position++));

            throw new NoSuchElementException();
        }

    }

}
