package com.galtetix.ea.accessserver.common;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessserver.AccessServer;
import com.galtetix.ea.accessserver.CommandLineArguments;
import com.galtetix.ea.accessserver.monitoragent.CommMsgDefinition;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class only handles debugging. When <code>AccessServer</code> is used in
 * inetd mode, debugging cannot be started.
 * <p>
 * Output goes either to the console or to trace files in the log folder.
 * 
 * @see AccessServer
 */
public class Debug {

	private static boolean m_Debug = false;

	private static boolean m_Inetd = false;

	/**
	 * Debug message ids (an integer, 1 per line).
	 */
	private static boolean debugMessageIds = false;

	/**
	 * Shared by printMessage only; they are used under the class lock and emptied after every
	 * line.
	 */
	private static StringBuffer sBuffer = new StringBuffer(48);

	private static StringBuffer eBuffer = new StringBuffer(16);

	private static PrintStream out = null;

	private static File logFile = null;

	/**
	 * Prevent future debugging. This is used by <code>AccessServer</code> in
	 * inetd mode.
	 */
	public static void setInetd() {
		m_Inetd = true;
	}

	/**
	 * Start debugging, writing either to the console or to a new trace file in
	 * the log folder.
	 */
	public static void startDebugging(boolean console) {
		// After setInetd this returns at once, for the life of the process.
		if (m_Inetd)
			return;
		m_Debug = true;
		// A repeated call keeps the open stream and ignores the console flag.
		if (out == null) {
			if (console) {
				// write to [Open console]
				out = System.out;
			} else {
				// default: write to a file in the log folder
				initializeFileOutputStream();
			}

			if (debugMessageIds == false) {
				out.println("======================Access Server Messages======================");
				out.println("# " + new Date());
				out.println("==================================================================");
			}
		}
	}

	public static void setDebugMessageIds(boolean value) {
		debugMessageIds = value;
	}

	/**
	 * Check if we are debugging
	 * 
	 * @return boolean value, TRUE if we are debugging
	 */
	public static boolean isDebugging() {
		return m_Debug;
	}

	/**
	 * Stop debugging.
	 */
	public static void stopDebugging() {
		// Clearing the stream lets the next startDebugging open a fresh trace file.
		synchronized (Debug.class) {
			closeOutputStream();
			m_Debug = false;
		}
	}

	/**
	 * Initialize a file trcNNNNNNNNNNNNNN.txt where NNNNNNNNNNNNNN is the date
	 * (based on system clock) in a format that can be easily sorted.
	 */
	private static void initializeFileOutputStream() {
		File logFolder = new File(AccessServer.getLogFolder());
		if (logFolder.exists() == false)
			logFolder.mkdir();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

		StringBuffer fileFullName = new StringBuffer();
		fileFullName.append(AccessServer.getLogFolder()).append(File.separator);
		fileFullName.append("trc").append(dateFormat.format(new Date())).append(".txt");

		logFile = new File(fileFullName.toString());
		try {
			// Opens in append mode, so a second file created within the same second extends the
			// existing one. On failure output goes to the console, and a null logFile turns size
			// checks off.
			out = new PrintStream(new FileOutputStream(logFile, true), false, "UTF-8");
		} catch (Exception e) {
			logFile = null;
			out = System.out;
		}
	}

	/**
	 * Close the <code>PrintStream</code> and forget the current log file.
	 */
	private static void closeOutputStream() {
		if (out != null) {
			try {
				if (out != System.out)
					out.close();
			} catch (Exception e) {

			}
			logFile = null;
			out = null;

		}
	}

	/**
	 * Delete the oldest trace file when there are more trace files than the
	 * maximum count from the command line arguments.
	 */
	private static void adjustTraceFilesCount() {
		File logFolder = new File(AccessServer.getLogFolder());
		if (logFolder.exists()) {
			int traceFileCount = getTraceFilesCount();
			int maxFilesCount = CommandLineArguments.getTraceFilesMaxCount();
			// Only one file is deleted per rotation, so the count drops by at most one each time.
			if (traceFileCount > maxFilesCount) {
				File oldestFile = getOldestTraceFile();
				if (oldestFile != null)
					oldestFile.delete();
			}
		}

	}

	/**
	 * @return the number of trc*.txt files in the log folder
	 */
	private static int getTraceFilesCount() {
		int traceFileCount = 0;
		File logFolder = new File(AccessServer.getLogFolder());
		if (logFolder.exists()) {
			File[] fileList = logFolder.listFiles();
			File file;
			for (int i = 0; i < fileList.length; i++) {
				file = fileList[i];
				String fileName = file.getName();
				if (fileName.startsWith("trc") && fileName.endsWith(".txt"))
					traceFileCount++;
			}

			return traceFileCount;
		} else
			return traceFileCount;

	}

	/**
	 * If the current log file (this.logFile) is larger than the maximum log
	 * file length from the command line arguments, a new log file is created,
	 * then the old files are deleted as needed {@link #adjustTraceFilesCount()}
	 */
	private static void checkTraceFileSize() {
		// Megabytes are taken as 1,000,000 bytes, so 5 gives 5,000,000.
		long maxLengthBytes = CommandLineArguments.getLogFileMaxLengthMb() * 1000000;
		if ((logFile != null) && logFile.length() > maxLengthBytes) {
			// Rotation closes the current file and opens one named by the current second. Pruning
			// runs only when a file was opened; a null logFile means output fell back to the
			// console.
			closeOutputStream();
			initializeFileOutputStream();
			if (logFile != null)
				adjustTraceFilesCount();
		}
	}

	/**
	 * Only log files are included in the search (file name starts with trc and
	 * ends with .txt).
	 * 
	 * @return Oldest file
	 */
	private static File getOldestTraceFile() {
		File oldestFile = null;
		File logFolder = new File(AccessServer.getLogFolder());
		if (logFolder.exists()) {
			File[] fileList = logFolder.listFiles();
			File file;
			String fileName;
			String createDate;
			String prefix = "trc";
			String postfix = ".txt";
			int startIndex;
			int endIndex;
			long nextFileTimestamp;
			long lowestTimestamp = 0;
			for (int i = 0; i < fileList.length; i++) {
				file = fileList[i];
				fileName = file.getName();
				if (fileName.startsWith(prefix) && fileName.endsWith(".txt")) {
					startIndex = fileName.indexOf(prefix) + prefix.length();
					endIndex = fileName.indexOf(postfix);
					createDate = fileName.substring(startIndex, endIndex);

					nextFileTimestamp = 0;
					try {
						// Names hold 14-digit yyyyMMddHHmmss stamps, which compare numerically in
						// time order. Unparsable names fall back to lastModified milliseconds,
						// which have fewer digits, so those files are picked first.
						nextFileTimestamp = Long.parseLong(createDate);
					} catch (NumberFormatException e) {
						nextFileTimestamp = file.lastModified();
					}
					// Zero serves as "no trace file seen yet".
					if (lowestTimestamp == 0) {
						lowestTimestamp = nextFileTimestamp;
						oldestFile = file;
					} else {
						if (nextFileTimestamp < lowestTimestamp) {
							lowestTimestamp = nextFileTimestamp;
							oldestFile = file;
						}
					}
				}
			}

			return oldestFile;
		} else
			return oldestFile;
	}

	/**
	 * Dump a message header with the time in milliseconds. The message
	 * description is looked up. A separator is put before every new monitor
	 * message.
	 */
	private static void printHeader(MsgHeader msgH, boolean toAccessServer) {

		long currentTime = System.currentTimeMillis();

		// In message-id mode only positive ids are written, one per line, without the banner or
		// dumps.
		if (debugMessageIds) {
			int id = msgH.msgType;
			if (id > 0)
				out.println(id);
		} else {

			// Ids with absolute value below 1000 are server messages. Positive ids above 4000 are
			// monitor messages, other positive ids are agent messages, and ids below -5000 are
			// unsolicited.
			if (Math.abs(msgH.msgType) < 1000) {
				if (toAccessServer) {
					out.println("=================================Server Message=================================");
					out.println("-> msg:" + msgH.msgType + " desc:" + MsgConst.getQueryName(msgH.msgType) + " len:" + msgH.msgLen
							+ " time:" + currentTime);
					out.println("...");
				} else {
					out.println("<- msg:" + msgH.msgType + " desc:" + MsgConst.getQueryName(msgH.msgType) + " len:" + msgH.msgLen
							+ " time:" + currentTime);
				}
			} else {
				// -----------------------------------------------
				// queries, commands
				// -----------------------------------------------
				if (msgH.msgType > 0) {
					// Separate time space agent activities
					if (msgH.msgType > 4000)
						out.println("=================================Monitor Message================================");
					else
						out.println("==================================Agent Message=================================");
					out.println("-> msg:" + msgH.msgType + " desc:" + MsgConst.getQueryName(msgH.msgType) + " len:" + msgH.msgLen
							+ " time:" + currentTime + " agent:" + Agent.nameOf(msgH.agentID) + " id:" + msgH.agentID);
				}

				// -----------------------------------------------
				// status reports, acknowledgments, unsolicited
				// -----------------------------------------------
				else if (msgH.msgType < -5000) {
					out.println("===============================Unsolicited Message==============================");
					// Agent id 0 is printed without an agent name lookup.
					if (msgH.agentID == 0) {
						out.println("<- msg:" + msgH.msgType + " desc:" + MsgConst.getQueryName(msgH.msgType) + " len:" + msgH.msgLen
								+ " time:" + currentTime);
					} else {
						out.println("<- msg:" + msgH.msgType + " desc:" + MsgConst.getQueryName(msgH.msgType) + " len:" + msgH.msgLen
								+ " time:" + currentTime + " agent:" + Agent.nameOf(msgH.agentID) + " id:" + msgH.agentID);
					}
				} else {
					out.println("<- msg:" + msgH.msgType + " desc:" + MsgConst.getQueryName(msgH.msgType) + " len:" + msgH.msgLen
							+ " time:" + currentTime + " agent:" + Agent.nameOf(msgH.agentID) + " id:" + msgH.agentID);
				}
			}
		}
	}

	/**
	 * Display Message in hex and plain text in vertical lines, only while
	 * debugging.
	 * 
	 * @param msgH
	 * @param data
	 */
	public static void printMessage(MsgHeader msgH, byte[] data) {
		synchronized (Debug.class) {
			// Size checks, rotation and writes all hold the Debug class lock. This keeps lines
			// from different threads apart and stops the stream being closed mid-write.
			if (m_Debug && out != null && msgH != null) {
				checkTraceFileSize();

				// Null data marks a message sent to the Access Server. Its header prints with "->"
				// and no byte dump follows.
				boolean toAccessServer = (data == null);
				printHeader(msgH, toAccessServer);

				if (data != null && debugMessageIds == false) {
					// The dump length comes from the header's msgLen, not from data.length.
					int len = msgH.msgLen;
					int curInt;
					int j;

					// Sixteen bytes per line; a msgLen of 37 gives 2 full rows and a tail of 5.
					int row = len / 16;
					int tail = len - 16 * row;
					int k = 0;
					for (int i = 0; i < row; i++) {
						for (j = 0; j < 16; j++) {
							curInt = data[k++];
							// A leading space is added when the high nibble is zero, so every byte
							// takes two columns; 0x0A prints " A".
							if ((curInt & 0xf0) == 0)
								sBuffer.append(' ');
							// Bytes are signed. Masking turns a negative value into 0..255, so
							// byte -1 prints "FF" rather than "FFFFFFFF".
							if ((curInt & 0x80) != 0)
								curInt = curInt & 0x00ff;
							sBuffer.append(Integer.toHexString(curInt).toUpperCase());
							sBuffer.append(' ');
							// Only ASCII 33..126 is shown as text. Space (32) and every other byte
							// show as '.'.
							if ((curInt > 32) && (curInt < 127))
								eBuffer.append((char) curInt);
							else
								eBuffer.append('.');
						}

						out.println(sBuffer.toString() + "  " + eBuffer.toString());
						sBuffer.delete(0, sBuffer.length());
						eBuffer.delete(0, eBuffer.length());
					}

					if (tail > 0) {
						for (j = 0; j < tail; j++) {
							curInt = data[k++];

							if ((curInt & 0xf0) == 0)
								sBuffer.append(' ');
							if ((curInt & 0x80) != 0)
								curInt = curInt & 0x00ff;
							sBuffer.append(Integer.toHexString(curInt).toUpperCase());
							sBuffer.append(' ');

							if ((curInt > 32) && (curInt < 127))
								eBuffer.append((char) curInt);
							else
								eBuffer.append('.');
						}

						// Each missing byte is padded with 3 spaces (two digits plus a separator),
						// so the text column lines up with full rows.
						for (j = 0; j < 16 - tail; j++) {
							sBuffer.append("   ");
						}
						out.println(sBuffer.toString() + "  " + eBuffer.toString());
						sBuffer.delete(0, sBuffer.length());
						eBuffer.delete(0, eBuffer.length());
					}
				}
			}
		}
	}

	/**
	 * Write a line of text to the debug output.
	 * 
	 * @param str
	 */
	public static void printString(String str) {
		// Unlike printMessage this does not check m_Debug; it writes whenever a stream is open.
		synchronized (Debug.class) {
			if (out != null) {
				checkTraceFileSize();
				out.println(str);
			}
		}

	}

	/**
	 * Display monitor agent message. Both incoming and outgoing messages are
	 * logged.
	 * 
	 * @param messageBody
	 * @param toMonitorAgent
	 */
	public static void printCommsMessage(byte[] messageBody, boolean toMonitorAgent) {
		synchronized (Debug.class) {
			if (out != null && messageBody != null && messageBody.length > 2 && debugMessageIds == false) {
				checkTraceFileSize();
				// The first two bytes form a big-endian message id; 0x01 0x2C gives 300.
				int messageId = (messageBody[0] & 0xff);
				messageId = messageId << 8;
				messageId += (messageBody[1] & 0xff);

				// Ids without a description print with the desc field left out.
				String description = CommMsgDefinition.descriptions.get(messageId);

				// Separate time space activities
				if (toMonitorAgent) {
					out.println("=================================Monitor Message================================");
					out.print("-> msg:" + messageId);
					if (description != null) {
						out.print(" desc:" + description);
					}
					out.print(" len:" + messageBody.length);
					out.print(" time:" + System.currentTimeMillis());
					out.println();
				} else {
					out.println("=================================Monitor Message================================");
					out.print("<- msg:" + messageId);
					if (description != null) {
						out.print(" desc:" + description);
					}
					out.print(" len:" + messageBody.length);
					out.print(" time:" + System.currentTimeMillis());
					out.println();
				}
				StringBuffer sBuffer = new StringBuffer(48);
				StringBuffer eBuffer = new StringBuffer(16);
				int length = messageBody.length;
				int curInt;
				int j;
				int row = length / 16;
				int tail = length - 16 * row;
				int k = 0;

				for (int i = 0; i < row; i++) {
					for (j = 0; j < 16; j++) {
						curInt = messageBody[k++];
						if ((curInt & 0xf0) == 0)
							sBuffer.append(' ');
						if ((curInt & 0x80) != 0)
							curInt = curInt & 0x00ff;
						sBuffer.append(Integer.toHexString(curInt).toUpperCase());
						sBuffer.append(' ');
						if ((curInt > 32) && (curInt < 127))
							eBuffer.append((char) curInt);
						else
							eBuffer.append('.');
					}

					out.println(sBuffer.toString() + "  " + eBuffer.toString());
					sBuffer.delete(0, sBuffer.length());
					eBuffer.delete(0, eBuffer.length());
				}

				if (tail > 0) {
					for (j = 0; j < tail; j++) {
						curInt = messageBody[k++];

						if ((curInt & 0xf0) == 0)
							sBuffer.append(' ');
						if ((curInt & 0x80) != 0)
							curInt = curInt & 0x00ff;
						sBuffer.append(Integer.toHexString(curInt).toUpperCase());
						sBuffer.append(' ');

						if ((curInt > 32) && (curInt < 127))
							eBuffer.append((char) curInt);
						else
							eBuffer.append('.');
					}

					for (j = 0; j < 16 - tail; j++) {
						sBuffer.append("   ");
					}
					out.println(sBuffer.toString() + "  " + eBuffer.toString());
					sBuffer.delete(0, sBuffer.length());
					eBuffer.delete(0, eBuffer.length());
				}
			}
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @param msg
	 */
	public static void printStatMessage(String msg) {
	}

}
