/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: answers one TCP
 * connection of the access server. Each message (12-byte header, then the body) gets its reply
 * under -id, computed from the settings and this connection's state. answer() is the dispatch
 * point: the session messages are handled here; other parts of the stand-in add their own ids
 * with register().
 */
package com.galtetix.ea.agentstub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgInt;
import com.galtetix.ea.messaging.RetStatus;

public class TcpAnswerer implements Runnable {

	/** Answers one message id; returns the reply body, or null for no reply. */
	public interface Command {
		Message answer(TcpAnswerer session, MsgHeader header, DataInputStream body) throws Exception;
	}

	private static final Map<Integer, Command> COMMANDS = new ConcurrentHashMap<>();

	public static void register(int id, Command command) {
		COMMANDS.put(id, command);
	}

	private final Socket socket;
	private final InputStream input;
	private final AgentSettings settings;
	private boolean open;
	private boolean closing;
	private boolean startTls; // 1063 agreed to TLS: it starts after the reply
	private String dbConnected; // the database connected to, or null

	/** input: the socket's input, with any bytes already read from it put back in front. */
	public TcpAnswerer(Socket socket, InputStream input, AgentSettings settings) {
		this.socket = socket;
		this.input = input;
		this.settings = settings;
	}

	public AgentSettings settings() {
		return settings;
	}

	public boolean isOpen() {
		return open;
	}

	public String connectedDatabase() {
		return dbConnected;
	}

	@Override
	public void run() {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(input);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (!closing) {
				MsgHeader h = new MsgHeader(in);
				byte[] body = new byte[h.msgLen];
				in.readFully(body);
				Message reply = answer(h, new DataInputStream(new ByteArrayInputStream(body)));
				if (reply != null) {
					byte[] data = reply.setSize();
					new MsgHeader(h.agentID, -h.msgType, data.length).sendMsgHeader(out);
					out.write(data);
					out.flush();
				}
				if (startTls) {
					startTls = false;
					Socket tls = settings.serverTls(s, null);
					in = new DataInputStream(tls.getInputStream());
					out = new DataOutputStream(tls.getOutputStream());
				}
			}
		} catch (EOFException | java.net.SocketException e) {
			// the access server closed the connection
		} catch (Exception e) {
			System.err.println("agent stand-in: " + e);
		}
	}

	/** The dispatch point: the reply to one message. */
	protected Message answer(MsgHeader h, DataInputStream body) throws Exception {
		switch (h.msgType) {
			case 1001: // open: the reply is the agent's message format version
				open = true;
				return new MsgInt(settings.format());
			case 1063: // negotiate encryption (format 3): TLS when asked for and the stand-in has a key store
				if (settings.format() != 3) {
					break;
				}
				startTls = body.readByte() == 1 && settings.tls();
				return new RetStatus(0, "") {
					@Override
					public void sendMsg(DataOutputStream out) throws Exception {
						super.sendMsg(out);
						out.writeByte(startTls ? 1 : 0);
					}
				};
			case 1013: // version tag
				return new RetStatus(0, "") {
					@Override
					public void sendMsg(DataOutputStream out) throws Exception {
						super.sendMsg(out);
						out.writeUTF(settings.versionTag());
					}
				};
			case 1004:
				return connectDatabase(body);
			case 1005:
				if (dbConnected == null) {
					return new RetStatus(1, "database not connected");
				}
				dbConnected = null;
				return new RetStatus(0, "");
			case 1002: // close: no reply, the connection ends
				open = false;
				closing = true;
				return null;
			case 1003: // locale
			case 1039: // client features
				return new RetStatus(0, "");
			default:
				Command command = COMMANDS.get(h.msgType);
				if (command != null) {
					return command.answer(this, h, body);
				}
		}
		return new RetStatus(2, "unknown message " + h.msgType);
	}

	/**
	 * 1004 as the access server sends it on: UTF user, the password (2-byte length and bytes),
	 * UTF database, byte save flag, then for the old encryption level a key and a number, which the
	 * stand-in does not need. User and password arrive encrypted with the common Encryptor.
	 */
	private Message connectDatabase(DataInputStream body) throws Exception {
		String user = open(body.readUTF());
		String password = open(body.readUTF());
		String database = body.readUTF();
		if (!user.equals(settings.dbUser()) || !password.equals(settings.dbPassword())) {
			dbConnected = null;
			return new RetStatus(1, "invalid database user or password");
		}
		dbConnected = database;
		return new RetStatus(0, "");
	}

	private static String open(String text) {
		try {
			return Encryptor.decodeAndDecrypt(text);
		} catch (EncryptedDataException e) {
			return text;
		}
	}
}
