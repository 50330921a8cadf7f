/*
 * Serves one chunk of a file from the data folder. recMsg reads the filename, starting byte and
 * byte count; processResponse reads at most that many bytes from the file; sendMsg writes the
 * status, info strings, byte count and bytes. A failed read becomes status 1 carrying the
 * exception message and no content.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Message_1044 extends Message {

	private int status;
	private int numInfo;
	private String[] statusInfo;
	private String filename;
	private int startingByte;
	private int numberOfBytes;
	private byte[] content;
	private int contentSize;

	public Message_1044(java.io.DataInputStream in) throws Exception {
		super(in);
	}

	/* (non-Javadoc)
	 * @see com.galtetix.ea.messaging.Message#processResponse(com.galtetix.ea.messaging.MsgHeader, com.galtetix.ea.accessmanager.User)
	 */
	@Override
	public void processResponse(MsgHeader hdr, User user) throws Exception {
		String errorMessage = null;

		// handle diagnostic file transfer message.
		String fileName = getFilename();
		int start = getStartingByte();
		int size = getNumberOfBytes();
		byte[] bytes = new byte[0];
		int bytesRead = 0;
		FileInputStream fis = null;
		try {
			// Both paths are made canonical before the prefix test, so a name using .. or a link
			// that resolves outside the data folder is rejected as not found.
			if (!isInDataDir(new File(fileName))) {
				throw new FileNotFoundException(fileName);
			}
			fis = new FileInputStream(fileName);
			// The buffer is the smaller of the requested count and what remains after the start,
			// but never below one byte, and a negative start counts as 0. For example, a 100-byte
			// file with start 90 and count 50 gives a 10-byte buffer, while start 120 gives a
			// 1-byte buffer whose read returns -1 at end of file.
			long remaining = new File(fileName).length() - Math.max(0, start);
			bytes = new byte[(int) Math.min(size, Math.max(1, remaining))];
			fis.skip(Math.max(0,start));

			bytesRead = fis.read(bytes);

		} catch (Exception e) {
			Log.write("Exception in TCPMessageTransfer->handleTransferFile:", e);
			errorMessage = e.getMessage();
		} finally {
			// fis is still null when the containment check or the open fails; the resulting close
			// error is swallowed so the reply is still built.
			try {
				fis.close();
			} catch (Exception e1) {
			}
		}
		
		if (errorMessage != null){
			setReturnMessage(1, new String[] {errorMessage}, bytes, 0);
		}else{
			setReturnMessage(0, new String[] {""}, bytes, bytesRead);
		}

		hdr.msgType = -hdr.msgType;
		hdr.msgLen = getSize();
	}

	/* (non-Javadoc)
	 * @see com.galtetix.ea.messaging.Message#recMsg(java.io.DataInputStream)
	 */
	@Override
	public void recMsg(DataInputStream in) throws Exception {
		try {
			filename = in.readUTF();
			startingByte = in.readInt();
			numberOfBytes = in.readInt();
		} catch (Exception e) {
			Log.write("Message_1044:", e);
			throw (e);
		}
	}

	public void setReturnMessage(int status, String[] info, byte[] bytes, int size) throws Exception {
		this.status = status;
		this.numInfo = info.length;
		this.statusInfo = info;
		this.content = bytes;
		this.contentSize = size;

		try {
			setSize();
		} catch (Exception e) {
			Log.write("Message_1044:", e);
			throw (e);
		}
	}

	/* (non-Javadoc)
	 * @see com.galtetix.ea.messaging.Message#sendMsg(java.io.DataOutputStream)
	 */
	@Override
	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			out.writeInt(status);
			out.writeInt(numInfo);
			for (int i = 0; i < numInfo; i++) {
				out.writeUTF(statusInfo[i]);
			}
			// contentSize, not the buffer length, decides how many bytes follow; a value of zero
			// or -1 sends the count with no bytes after it.
			out.writeInt(contentSize);
			if (contentSize > 0) out.write(content, 0, contentSize);
		} catch (Exception e) {
			Log.write("Message_1044:", e);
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
	 * @return the startingByte
	 */
	public int getStartingByte() {
		return startingByte;
	}

	/**
	 * @return the numberOfBytes
	 */
	public int getNumberOfBytes() {
		return numberOfBytes;
	}

}
