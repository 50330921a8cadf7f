/*
 * Process-wide logger whose state is static: a current log file reference and a console flag, both
 * set by startLogging and read by every write. Each public write prefixes the message with thread
 * and calling-method details. writeEntry then, under a class-wide lock, appends a timestamped
 * entry to the current file. Once that file grows past the configured size, it moves to a new
 * timestamped file and may delete the oldest one. Afterwards it echoes the entry to stdout if
 * console output is on. When neither target is on, exceptions can still go to a per-month file.
 * getStream gives callers a raw stream onto the same targets.
 */
package com.galtetix.ea.accessserver.common;

import com.galtetix.ea.accessserver.AccessServer;
import com.galtetix.ea.accessserver.CommandLineArguments;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Log {

    private static DateFormat itemDateFormat = null;

    /**
     * A null value means no log file is open; it is set by initializeLogFile and cleared by close.
     */
    private static File m_LogFile = null;

    private static boolean sendToConsole = false;

    /**
     * Passing true only turns console output on and opens no file. Passing false opens a file only
     * when none is open yet, so repeated calls keep the current file.
     */
    public static void startLogging(boolean console) {
        if (console) {
            sendToConsole = true;

        } else {

            if (m_LogFile == null) {

                initializeLogFile();

            }
        }

    }


    /**
     * Only drops the file reference; console output stays on if it was enabled.
     */
    public static void stopLogging() {
        if (m_LogFile != null) {
            close();
        }

    }

    /**
     * Only builds the name log<yyyyMMddHHmmss>.txt; the file appears on disk at the first append.
     * mkdir creates just the last folder level, so a missing parent folder is not created. Two
     * calls within the same second produce the same name.
     */
    private static void initializeLogFile() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        File logFolder = new File(AccessServer.getLogFolder());

        if (!logFolder.exists()) {
            logFolder.mkdir();
        }

        StringBuffer fileFullName = new StringBuffer();

        fileFullName.append(AccessServer.getLogFolder());
        fileFullName.append(File.separator);
        fileFullName.append("log");
        fileFullName.append(dateFormat.format(new Date()));
        fileFullName.append(".txt");

        m_LogFile = new File(fileFullName.toString());


    }

    /**
     * Deletes at most one file per call, and only once the count has reached the configured
     * maximum. It runs right after a new name is chosen, before that file exists on disk.
     */
    private static void adjustLogFilesCount() {
        File logFolder = new File(AccessServer.getLogFolder());

        if (logFolder.exists()) {
            int logFileCount = getLogFilesCount();
            int maxFilesCount = CommandLineArguments.getTraceFilesMaxCount();

            if (logFileCount >= maxFilesCount) {
                File oldestFile = getOldestLogFile();
                if (oldestFile != null) {
                    oldestFile.delete();
                }

            }
        }

    }

    /**
     * The count includes every name of the form log*.txt, so the monthly exception files written
     * by writeLogFile are counted too.
     */
    private static int getLogFilesCount() {

        int logFileCount = 0;
        File logFolder = new File(AccessServer.getLogFolder());

        if (logFolder.exists()) {
            File[] fileList = logFolder.listFiles();

            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];
                String fileName = file.getName();

                if (fileName.startsWith("log")
                        && fileName.endsWith(".txt")) {
                    logFileCount++;
                }
            }
        }

        return logFileCount;
    }

    /**
     * Picks the file whose digits between "log" and ".txt" form the smallest number. A 6-digit
     * monthly name compares below any 14-digit timestamped name, so monthly files are removed
     * first. Names that are not numeric fall back to their last-modified time in milliseconds. A
     * lowestTimestamp of 0 marks that no candidate has been seen yet.
     */
    private static File getOldestLogFile() {
        File oldestFile = null;

        File logFolder = new File(AccessServer.getLogFolder());

        if (logFolder.exists()) {
            File[] fileList = logFolder.listFiles();

            // get creation date
            long lowestTimestamp = 0;


            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];
                String fileName = file.getName();

                if (fileName.startsWith("log")
                        && fileName.endsWith(".txt")) {
                    // Because the name starts with "log", this index is always 3.
                    int startIndex = fileName.indexOf("log")
                            + "log".length();
                    int endIndex = fileName.indexOf(".txt");

                    String createDate = fileName.substring(startIndex, endIndex);

                    long nextFileTimestamp = 0;

                    try {

                        nextFileTimestamp = Long.parseLong(createDate);
                    } catch (NumberFormatException e) {
                        nextFileTimestamp = file.lastModified();

                    }


                    if (lowestTimestamp == 0) {
                        lowestTimestamp = nextFileTimestamp;
                        oldestFile = file;
                    } else if (nextFileTimestamp < lowestTimestamp) {
                        lowestTimestamp = nextFileTimestamp;
                        oldestFile = file;
                    }
                }

            }


        }


        return oldestFile;
    }


    public static boolean isSendToConsole() {

        return sendToConsole;
    }

    /** Closes the Log, it succeeds even if already closed or never opened. */
    public static void close() {
        m_LogFile = null;
    }

    /** Returns whether the log is open. */
    public static boolean isOpen() {
        if (m_LogFile != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns whether the log is active.
     */
    public static boolean isLoggingEnabled() {

        // Logging counts as enabled when either target is on: a log file or the console.
        if ((m_LogFile == null) && !sendToConsole) {
            return false;
        } else {
            return true;
        }

    }

    /** Write string */
    public static void write(String msg) {
        // The thread and caller prefix comes first, then the message on its own line.
        msg = getThreadInfo() + "\n   log:" + msg;
        writeEntry(msg, null);
    }

    /**
     * getStackTrace begins with its own frame, so index 4 assumes the fixed call depth of a public
     * write → getThreadInfo path. Adding or removing a wrapper method changes which caller is
     * reported. On any failure, including a stack that is too short, only the thread name and id
     * are returned.
     */
    private static String getThreadInfo() {
        String threadInfo = "   thread:" + Thread.currentThread().getName()
                + "-" + Thread.currentThread().getId();

        String className = "";
        String methodName = "";
        try {
            className = getSimpleName(Thread
                    .currentThread().getStackTrace()[4].getClassName());
            methodName = Thread.currentThread()
                    .getStackTrace()[4].getMethodName();
        } catch (Throwable e) {
            return threadInfo;
        }
        threadInfo += "\n   method:" +
                className + ">" + methodName;
        return threadInfo;
    }

    /**
     * Keeps the text after the last dot, e.g. "a.b.C" becomes "C"; split takes a regex, which is
     * why the dot is escaped.
     */
    private static String getSimpleName(String className) {
        if (className == null)
            return null;
        String parts[] = className.split("\\.");
        return parts[parts.length - 1];
    }

    /** Write given string and stack trace */
    public static void write(String msg,
                             Throwable ex) {
        msg = getThreadInfo() + "\n   log:" + msg;
        writeEntry(msg, ex);
    }

    /**
     * Writes log entry to the log file if the Log is open and to the console
     * if console logging is on. Otherwise, only exceptions are written to a
     * monthly log file, and only when recording exceptions is enabled. If
     * exception not null, appends stack trace after the statement.
     */
    private static void writeEntry(String msg,
                                   Throwable ex) {
        // serializes concurrent writers
        synchronized (Log.class) {
            // With no file and no console, nothing is written unless there is an exception and
            // exception recording is enabled.
            if ((m_LogFile == null) && !sendToConsole) {

                if (ex != null &&
                        CommandLineArguments.recordExceptions()) {
                    writeLogFile(msg, ex);
                }

                return;
            }
            if (itemDateFormat == null) {
                itemDateFormat = DateFormat.getDateTimeInstance();
                itemDateFormat.setTimeZone(TimeZone.getDefault());
            }

            if (m_LogFile != null) {

                // The configured size in megabytes times 1,000,000, so 5 gives 5,000,000 bytes.
                // The check runs before writing, so an entry can push a file past the limit and
                // rotation happens on the next write.
                long maxLengthBytes = CommandLineArguments
                        .getLogFileMaxLengthMb()
                        * (1000 * 1000);

                if (m_LogFile.length() > maxLengthBytes) {
                    initializeLogFile();

                    if (m_LogFile != null) {
                        adjustLogFilesCount();
                    }
                }
                // The writer is opened in append mode for each entry and closed again, so no
                // handle stays open between writes. Write failures are ignored, and the second
                // close in finally has no effect on an already closed writer.
                FileWriter f = null;
                try {
                    f = new FileWriter(m_LogFile.getPath(), true);
                    f.write("!! time:");
                    f.write(System.currentTimeMillis() + "\n");
                    if (msg != null) {
                        f.write(msg);
                        f.write("\n");
                    }
                    if (ex != null) {
                        f.write("   stacktrace:\n");
                        ex.printStackTrace(new PrintWriter(f));
                        f.write("\n");
                    }
                    f.close();
                } catch (java.lang.Exception e) {

                } finally {
                    if (f != null) {
                        try {
                            f.close();
                        } catch (java.lang.Exception ex2) {

                        }
                    }

                }
            }
        }
        // Runs after the lock is released and also for entries already written to the file, so
        // with both targets on each entry goes to both.
        if (sendToConsole) {
            System.out.print("!! time:");
            System.out.println(System.currentTimeMillis());

            if (msg != null) {
                System.out.println(msg);
            }
            if (ex != null) {
                System.out.println("   stacktrace:");

                ex.printStackTrace(System.out);
                System.out.println();
            }
        }
    }

    public static String getLogFileName() {
        if (m_LogFile != null) {
            return m_LogFile.getPath();
        } else {
            return null;
        }
    }

    /**
     * Appends to log<yyyyMM>.txt in UTF-8, so all exceptions of one month share one file. Unlike
     * writeEntry, the time and message sit on one line separated by a space. On I/O failure the
     * stack trace and the message go to stdout instead.
     */
    private static void writeLogFile(String log,
                                     Throwable exception) {
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
            File logFolder = new File(AccessServer.getLogFolder());

            if (!logFolder.exists()) {
                logFolder.mkdir();
            }

            File file = new File(AccessServer.getLogFolder()
                    + File.separator + "log" + ""
                    + dateFormat.format(new Date()) + ".txt");

            FileOutputStream outFile = new FileOutputStream(file, true);
            PrintStream outputStream = new PrintStream(outFile, false, "UTF-8");

            outputStream.print("!! time:");
            outputStream.print(System.currentTimeMillis());
            outputStream.print(" ");
            outputStream.println(log);

            if (exception != null) {
                outputStream.println("   stacktrace:");
                exception.printStackTrace(outputStream);
                outputStream.println();
            }

            outputStream.close();
            outFile.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.print(log);

        } catch (IOException e) {
            e.printStackTrace();
            System.out.print(log);
        }
    }

    /**
     * Make sure to close the stream after it has been used! If the log is
     * open, returns a PrintStream that appends to the log file. Otherwise, or
     * if that fails, returns System.out when console logging is on, else null.
     */
    public static PrintStream getStream() {

        // Each call opens a new append stream onto the current file, which the caller must close.
        // If opening fails it falls back to System.out when console output is on, and otherwise
        // returns null.
        if (m_LogFile != null) {
            try {
                FileOutputStream outFile = new FileOutputStream(m_LogFile,
                        true);
                return new PrintStream(outFile);
            } catch (java.lang.Exception e) {
            }

        }
        if (sendToConsole) {
            return System.out;
        }
        return null;
    }
}
