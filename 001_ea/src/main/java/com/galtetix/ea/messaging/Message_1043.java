/*
 * Builds a diagnostic collection reply. processResponse runs a support collection over the working
 * directory's data folder, then records the resulting zip path and its length; sendMsg writes
 * these out as status, info strings, filename and size.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.SupportCollection;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;

import java.io.File;

public class Message_1043 extends Message {

	private int status;
	private int numInfo;
	private String[] statusInfo;
	private String filename;
	private int filesize;

	public Message_1043(java.io.DataInputStream in) throws Exception {
		super(in);
	}

	@Override
	public void processResponse(MsgHeader hdr, User user) throws Exception {
		String failureReason = null;
		SupportCollection sc = new SupportCollection();
		String zipFileName = sc.startCollection(FileUtil.getWorkingDir() + File.separator
				+ "data");
		File f = new File(zipFileName);
		long fileSize = f.length();
		if (failureReason != null) {
			setReturnMessage(1, new String[] { failureReason }, "", 0);
		} else {
			int size;
			// The wire size is a 32-bit int, so a zip longer than Integer.MAX_VALUE is reported as
			// -1; for example, a 3,000,000,000-byte file sends -1, while a 4,096-byte file sends
			// 4096.
			if (fileSize > Integer.MAX_VALUE){
				size = -1;
			}else{
				size = (int) fileSize;
			}
			setReturnMessage(0, new String[]{""}, zipFileName, size);
		}
		// The header becomes the reply by negating the type and taking the length after
		// setReturnMessage has filled in the fields.
		hdr.msgType = -hdr.msgType;
		hdr.msgLen = getSize();
	}

	public void recMsg(java.io.DataInputStream in) throws Exception {
	// Does nothing here
	}

	public void setReturnMessage(int status, String[] info, String filename, int filesize) throws Exception {
		this.status = status;
		this.numInfo = info.length;
		this.statusInfo = info;
		this.filename = filename;
		this.filesize = filesize;

		try {
			setSize();
		} catch (Exception e) {
			Log.write("Message_1043:", e);
			throw (e);
		}
	}

	public void sendMsg(java.io.DataOutputStream out) throws Exception {
		try {
			out.writeInt(status);
			out.writeInt(numInfo);
			// One UTF string per info entry follows the count, so numInfo must equal statusInfo's
			// length, which setReturnMessage sets from the array itself.
			for (int i = 0; i < numInfo; i++) {
				out.writeUTF(statusInfo[i]);
			}
			out.writeUTF(filename);
			out.writeInt(filesize);
		} catch (Exception e) {
			Log.write("Message_1043:", e);
			throw (e);
		}
	}
	
	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @return the filesize
	 */
	public int getFilesize() {
		return filesize;
	}

}
