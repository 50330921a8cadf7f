/*
 * Gathers diagnostic data for the access server into one timestamped zip inside a folder the
 * caller names. startCollection runs five collectors in a fixed order, each writing files into a
 * temporary folder named like the zip. It then packs every file of that folder into the zip and
 * deletes the folder. Trace and log files copied by one collector are registered through
 * addCleanupFile, and their originals are deleted only after packaging succeeds. copyFile and most
 * collectors log their failures instead of throwing.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.AccessManifest;
import com.galtetix.ea.accessserver.common.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportCollection {

	/**
	 * Created on the first startCollection call and reused by every later call.
	 */
	private ArrayList collectorList;
	/**
	 * Original files to delete once packaging succeeds, filled by MessageTraceCollector through
	 * addCleanupFile.
	 */
	private ArrayList cleanupList;
	private File outputFile;

	private File tempFolder;
	private String tempFolderName;

	public SupportCollection() {
		super();
	}

	public String startCollection(String dataFolder) {

		if (collectorList == null) {
			collectorList = new ArrayList();
			// An earlier collector must create the temporary folder, because SettingsCollector
			// copies into it without creating it.
			collectorList.add(new SystemCollector());
			collectorList.add(new MessageTraceCollector());
			collectorList.add(new SettingsCollector());
			collectorList.add(new DirectoryListingCollector());
			collectorList.add(new RuntimeCollector());
		}

		DateFormat format = new SimpleDateFormat ("yyyyMMddHHmmss");
		// The timestamp is precise to the second, giving names of the form AS followed by 14
		// digits; two calls within the same second reuse the same folder and zip names.
		String fileName = "AS" + format.format(new Date());

		outputFile = new File(dataFolder, fileName + ".zip");
		tempFolder = new File(dataFolder, fileName);
		tempFolderName = tempFolder.getAbsolutePath();

		Collector collector;
		int cnt = collectorList.size();
		for (int i = 0; i < cnt; i++) {
			collector = (Collector) collectorList.get(i);
			if (Log.isLoggingEnabled()) {
				Log.write(collector.getDescription());
			}
			collector.collect(tempFolderName);
		}

		if (Log.isLoggingEnabled()) {
			Log.write("Diagnostics: packaging results");
		}

        ZipOutputStream zout = null;
        FileInputStream fin;
        int len;
        boolean packaged = false;
        // Only the folder's top-level entries are zipped, under their bare names. If the folder
        // was never created, listFiles gives null and the length access in the loop throws, which
        // the catch below logs while packaged stays false.
        File[] files = tempFolder.listFiles();
        try {
        	zout = new ZipOutputStream(new FileOutputStream (outputFile));
        	byte[] buffer = new byte[1024];
        	for (int i = 0; i < files.length; i++) {
        		fin = new FileInputStream(files[i]);
        		try {
        			zout.putNextEntry(new ZipEntry (files[i].getName()));
        			while ((len = fin.read(buffer)) > 0) {
        				zout.write(buffer, 0, len);
        			}
        			zout.closeEntry();
        		} finally {
        			fin.close();
        		}
        		// Each source file is removed right after it is zipped, and the folder is removed
        		// once it is empty. A failure partway through leaves the remaining files in place
        		// and skips the cleanup below.
        		files[i].delete();
        	}
        	tempFolder.delete();
        	packaged = true;
        } catch (Exception e) {
        	Log.write("Exception in SupportCollection->startCollection:", e);
        } finally {
        	if (zout != null) {
        		try {
        			zout.close();
        		} catch(Exception e) {}
        	}
        }

        // Runs only if packaging succeeded. The list is never cleared, so files added in an
        // earlier call are deleted again.
        if (packaged && cleanupList != null && cleanupList.size() > 0) {
        	File file;
        	int cnt1 = cleanupList.size();
        	for (int i = 0; i < cnt1; i++) {
        		file = (File) cleanupList.get(i);
        		file.delete();
        	}
        }

		if (Log.isLoggingEnabled()) {
			Log.write("Diagnostics: saved as " + outputFile.getAbsolutePath());
		}
		// The zip path is returned even when packaging failed, in which case the zip may be
		// incomplete.
		return outputFile.getAbsolutePath();
	}


	public void copyFile(File srcFile, String folderName) {
		// The target keeps the source file's name and is overwritten if it exists. Errors are
		// logged, not thrown, so a failed copy can leave a partial file.
		File tgtFile = new File(folderName, srcFile.getName());
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int len;
		byte[] buffer = new byte[2048];
		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(tgtFile);
			while ((len = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			Log.write("Exception in SupportCollection->copyFile:", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
	}


	/**
	 * Creates the list on first use. The same file can be added twice; deleting it a second time
	 * has no effect.
	 */
	public void addCleanupFile(File file) {
		if (cleanupList == null) {
			cleanupList = new ArrayList();
		}
		cleanupList.add(file);
	}


	// INNER CLASSES ----------------------------------------------------------


	public interface Collector {

		/**
		 * startCollection logs this text just before it calls collect.
		 */
		public String getDescription();
		/**
		 * Receives the absolute path of the temporary folder; anything written there ends up in
		 * the zip.
		 */
		public void collect(String folderName);

	}

	// Runtime Info
	private class RuntimeCollector implements Collector {

		public String getDescription() {
			return "Diagnostics: collecting runtime information...";
		}

		public void collect(String folderName) {

			File file = new File(folderName);
			if (!file.exists()) file.mkdirs();

			File file1 = new File(file, "runtime.txt");
			PrintStream ds = null;
			try {

				ds = new PrintStream(file1);
				try {
					// Caught here so that a failure inside debugServer still reaches the finally
					// block that closes runtime.txt.
					ConnectionManager.getInstance().debugServer(ds);
				} catch (Exception e) {
					Log.write("Exception in TCPMessageServer->handleCollectDiagnostics:" , e);
				}

			} catch (Exception e) {
				Log.write("Exception in SupportCollection->collect:", e);
			} finally {
				if (ds != null) {
					try {
						ds.close();
					} catch (Exception e) {}
				}
			}

		}
	}


	/**
	 * Logs all system information into file 'system.properties'
	 */
	private class SystemCollector implements Collector {

		public String getDescription() {
			return "Diagnostics: collecting system properties...";
		}

		public void collect(String folderName) {

			File file = new File(folderName);
			if (!file.exists()) file.mkdirs();

			File file1 = new File(file, "system.properties");
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(file1));

				writer.write("#\r\n");
				writer.write("# ACCESS SERVER [VERSION " + AccessManifest.getVersionString() + "]\r\n");
				writer.write("#\r\n");

				writer.write("# JAVA\r\n");
				writer.write("#\r\n");
				Properties props = System.getProperties();
				Object[] keys = props.keySet().toArray();
				// Keys are sorted, so the file lists the Java properties and then the environment
				// variables, each group in alphabetical order.
				Arrays.sort(keys);
				Object key;
				String value;
				for (int i = 0; i < keys.length; i++) {
					key = keys[i];
					value = props.get(key).toString();
					// CR and LF in values become spaces, so every entry stays on one
					// CRLF-terminated line.
					value = value.replace('\n', ' ');
					value = value.replace('\r', ' ');
					writer.write(key + "=" + value + "\r\n");
				}

				writer.write("#\r\n");
				writer.write("# ENVIRONMENT\r\n");
				writer.write("#\r\n");
				Map env = System.getenv();
				keys = env.keySet().toArray();
				Arrays.sort(keys);
				for (int i = 0; i < keys.length; i++) {
					key = keys[i];
					value = env.get(key).toString();
					value = value.replace('\n', ' ');
					value = value.replace('\r', ' ');
					writer.write(key + "=" + value + "\r\n");
				}

			} catch (Exception e) {
				Log.write("Exception in SupportCollection->collect:", e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {}
				}
			}
		}

	}


	/**
	 * Copies all trace and log files (trc* and log*) from the working folder,
	 * its 'log' subfolder and the server log folder to specified folder.
	 * Adds these files to the cleanup list.
	 */
	private class MessageTraceCollector implements Collector {


		public String getDescription() {
			return "Diagnostics: collecting message trace files...";
		}

		public void collect(String folderName) {

			File file = new File(folderName);
			if (!file.exists()) file.mkdirs();

			// Three folders are scanned with the same filter: the working folder, its log
			// subfolder and the server's log folder.
			File logFolder = new File(System.getProperty("user.dir"));
			File[] files = logFolder.listFiles();
			File file1;
			String name;
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					file1 = files[i];
					if (file1.isFile()) {
						name = file1.getName();
						// Only regular files whose names start with trc or log are copied, and
						// each original is registered for deletion after packaging.
						if (name.startsWith("trc") || name.startsWith("log")) {
							copyFile(file1, folderName);
							addCleanupFile(file1);
						}
					}
				}
			}

			File logFolder1 = new File(System.getProperty("user.dir") + File.separator + "log");
			files = logFolder1.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					file1 = files[i];
					if (file1.isFile()) {
						name = file1.getName();
						if (name.startsWith("trc") || name.startsWith("log")) {
							copyFile(file1, folderName);
							addCleanupFile(file1);
						}
					}
				}
			}

			File logFolder2 = new File(AccessServer.getLogFolder());
			// The server log folder is skipped when it is the same path as the log subfolder, so
			// those files are not copied twice. It is not compared with the working folder itself.
			if (logFolder2 == null || logFolder1.equals(logFolder2)) return;

			files = new File(AccessServer.getLogFolder()).listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					file1 = files[i];
					if (file1.isFile()) {
						name = file1.getName();
						if (name.startsWith("trc") || name.startsWith("log")) {
							copyFile(file1, folderName);
							addCleanupFile(file1);
						}
					}
				}
			}
		}
	}


	/**
	 * Copies config files from installation folder
	 */
	private class SettingsCollector implements Collector {


		public String getDescription() {
			return "Diagnostics: collecting configuration...";
		}

		public void collect(String folderName) {

			String installFoldername = System.getProperty("user.dir");
			File file = new File(installFoldername + File.separator + "conf");
			// Nothing is copied unless the working folder has a conf subfolder. The originals are
			// not registered for cleanup, so they stay in place.
			if (!file.exists()) return;
			File[] list = file.listFiles();
			if (list == null) return;
			for (int i = 0; i < list.length; i++) {
				// Only files whose names end in vmargs are taken.
				if (list[i].isFile() && list[i].getName().endsWith("vmargs")) {
					copyFile(list[i], folderName);
				}
			}
		}
	}


	/**
	 * Logs directory listing for the installation folder
	 */
	private class DirectoryListingCollector implements Collector {

		/**
		 * Set at the start of each collect call and read by writeFolder.
		 */
		private DateFormat dateFormat;

		public String getDescription() {
			return "Diagnostics: collecting install structure...";
		}

		public void collect(String folderName) {

			String installFoldername = System.getProperty("user.dir");
			File file = new File(installFoldername + File.separator + "conf");
			// Without a conf folder no listing is written at all, even though the listing covers
			// the whole working folder.
			if (!file.exists()) return;

			dateFormat = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");

			File file1 = new File(folderName);
			if (!file1.exists()) file1.mkdirs();

			file1 = new File(file1, "filelisting.txt");
			BufferedWriter writer = null;
			try {

				writer = new BufferedWriter(new FileWriter(file1));
				File baseFolder = new File(installFoldername);
				// The whole working folder is walked recursively; if the data folder lies inside
				// it, the files already written by earlier collectors appear in the listing too.
				writeFolder(writer, baseFolder.getAbsolutePath(), new File(installFoldername));

			} catch (Exception e) {
				Log.write("Exception in SupportCollection->collect:", e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {}
				}
			}
		}

		private void writeFolder(BufferedWriter writer, String baseFolder, File folder) throws IOException {

			if (!folder.exists()) return;

			if (folder.isFile()) {
				// Line layout: the r and w flags or spaces, the size right-aligned in 12
				// characters, the modification time, then the path relative to the base folder.
				writer.write(folder.canRead() ? "r" : " ");
				writer.write(folder.canWrite() ? "w" : " ");
				writer.write(" ");

				String size = Long.toString(folder.length());
				// Example: a 2048-byte file gets 8 padding spaces; a size longer than 12 digits
				// makes cnt negative, so it gets none.
				int cnt = 12 - size.length();
				for (int i = 0; i < cnt; i++) {
					writer.write(" ");
				}
				writer.write(size);

				writer.write(" ");

				writer.write(dateFormat.format(new Date(folder.lastModified())));

				writer.write(" ");

				String path = folder.getAbsolutePath();
				// Example: base /opt/as and file /opt/as/conf/x give conf/x, because the +1 drops
				// the separator.
				if (path.startsWith(baseFolder)) {
					path = path.substring(baseFolder.length()+1);
				}
				writer.write(path);
				writer.write("\r\n");

			} else if (folder.isDirectory()) {

				// Directories produce no line of their own, so empty ones do not appear; a
				// directory for which listFiles gives null is skipped.
				File file;
				File[] files = folder.listFiles();
				if (files == null) return;
				for (int i = 0; i < files.length; i++) {
					file = files[i];
					writeFolder(writer, baseFolder, file);
				}
			}
		}
	}
}
