/*
 * Deletes a diagnostic file named by the client once its transfer is done. recMsg reads the
 * filename and a clear-content byte, processResponse deletes the file only if it resolves inside
 * the data folder, and sendMsg returns status 0 or 1 with info strings.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class Message_1045 extends Message {

	private int status;
	private int numInfo;
	private String[] statusInfo;
	private String filename;
	private byte clearContent;

	public Message_1045(java.io.DataInputStream in) throws Exception {
		super(in);
	}

	@Override
	public void processResponse(MsgHeader hdr, User user) throws Exception {
	String errorMessage = null;

	// delete the transferred diagnostic file.
		String fileName = getFilename();
		getClearContent();

		try {
			File f = new File(fileName);
			// The containment test runs first, so a path outside the data folder is never passed
			// to delete. Either a rejected path or a failed delete yields the same localized error
			// naming the file.
			if (!isInDataDir(f) || f.delete() == false) {
				LocalizedErrorMessage em = new LocalizedErrorMessage("ERROR_DELETE_DIAGNOSTIC_FILE", fileName );
				errorMessage = em.getError(user);
			}
		} catch (Exception e) {
			// If an exception is thrown, for example while resolving the canonical path, its own
			// message replaces the localized text.
			Log.write("Exception in TCPMessageServer->handleTransferFileComplete:", e);
			errorMessage = e.getMessage();
		}
		
		if (errorMessage != null){
			setReturnMessage(1, new String[] {errorMessage});
		}else{
			setReturnMessage(0, new String[] {""});
		}

		// The reply reuses the header with a negated type, and its length is taken after the reply
		// fields are set.
		hdr.msgType = -hdr.msgType;
		hdr.msgLen = getSize();
	}

	@Override
	public void recMsg(DataInputStream in) throws Exception {
		try {
			filename = in.readUTF();
			clearContent = in.readByte();
		} catch (Exception e) {
			Log.write("Message_1045:", e);
			throw (e);
		}
	}
	
	public void setReturnMessage(int status, String[] info) throws Exception {
		this.status = status;
		this.numInfo = info.length;
		this.statusInfo = info;

		try {
			setSize();
		} catch (Exception e) {
			Log.write("Message_1045:", e);
			throw (e);
		}
	}

	@Override
	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			out.writeInt(status);
			out.writeInt(numInfo);
			for (int i = 0; i < numInfo; i++) {
				out.writeUTF(statusInfo[i]);
			}
		} catch (Exception e) {
			Log.write("Message_1045:", e);
			throw (e);
		}
	}

	private static boolean isInDataDir(File f) throws IOException {
		File base = new File(FileUtil.getWorkingDir() + File.separator + "data").getCanonicalFile();
		return f.getCanonicalFile().toPath().startsWith(base.toPath());
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @return the clearContent
	 */
	public byte getClearContent() {
		return clearContent;
	}

}
