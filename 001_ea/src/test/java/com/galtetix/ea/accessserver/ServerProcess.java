package com.galtetix.ea.accessserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgUserAccessLocale;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;

/**
 * Starts the access server the README's way, as a process of its own with a temporary data root
 * as working folder, and talks to it over its TCP protocol.
 */
public class ServerProcess implements AutoCloseable {

	public final File root;
	public final int port;
	public final Process process;
	public final File output;

	public ServerProcess(String... jvmOptions) throws Exception {
		this(Files.createTempDirectory("as").toFile(), freePort(), jvmOptions);
	}

	/** Options starting with - go to the JVM; the others are server options, after the port and log. */
	public ServerProcess(File root, int port, String... jvmOptions) throws Exception {
		this.root = root;
		this.port = port;
		this.output = new File(root, "out.txt");
		List<String> command = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"),
				"-Dapp.folder=" + root.getAbsolutePath()));
		List<String> options = new ArrayList<>();
		for (String option : jvmOptions) {
			(option.startsWith("-") ? command : options).add(option);
		}
		command.addAll(Arrays.asList(AccessServer.class.getName(), Integer.toString(port), "log"));
		command.addAll(options);
		process = new ProcessBuilder(command).directory(root).redirectErrorStream(true)
				.redirectOutput(output).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("server did not start: " + Files.readString(output.toPath()));
				}
				Thread.sleep(100);
			}
		}
	}

	public static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public Client client() throws IOException {
		return new Client(new Socket("127.0.0.1", port));
	}

	/** Opens a connection and attaches it with 22 (second socket) or 21 (unsolicited channel) to a session. */
	public Client attach(int type, String sessionId) throws Exception {
		Client c = client();
		c.call(type, sessionId);
		return c;
	}

	/** Polls the condition for up to 10 seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(100);
		}
	}

	/** The text of the server's log files under root/log, oldest first. */
	public static String log(File root) throws IOException {
		File[] files = new File(root, "log").listFiles((dir, name) -> name.startsWith("log"));
		Arrays.sort(files);
		StringBuilder text = new StringBuilder();
		for (File file : files) {
			text.append(Files.readString(file.toPath()));
		}
		return text.toString();
	}

	public static String enc(String text) {
		return Encryptor.encryptAndEncode(text);
	}

	/** Reads a 110300 login reply and returns its properties (ClientSessionId, Version, ...). */
	public static Map<String, String> properties(DataInputStream reply) throws Exception {
		return new RetLoginRec2Extended(reply).propertyValues;
	}

	/** The fields of a 905/906 body (Message_905.recMsg) for an agent at 127.0.0.1:port. */
	public static Object[] agent(String name, int port) {
		return new Object[] { name, "description", (byte) 1, (byte) 0, "127.0.0.1", port, (byte) 2, "1.0", (byte) 0,
				"db", "dblogin", enc("dbpw"), (byte) 0 };
	}

	/** The fields of a 919 body (Message_919.recMsg): the default policy but for these values. */
	public static Object[] policy(int minLength, int maxPasswordAge, int maxNewAccountAge, boolean audit) {
		return new Object[] { (byte) 1, minLength, 2, 2, (byte) 1, 5, (byte) 1, 3, (byte) 1, maxPasswordAge, (byte) 1,
				maxNewAccountAge, (byte) 1, (byte) 1, (byte) (audit ? 1 : 0), (byte) 1, (byte) 1, (byte) 1, (byte) 1 };
	}

	/**
	 * Makes the key store root/as.jks with keytool (password changeit) unless it is there, and writes
	 * root/tls.properties: enableTLS, that store as private key store and trust store, then the lines.
	 */
	public static File tls(File root, String... lines) throws Exception {
		File store = new File(root, "as.jks");
		if (!store.exists() && new ProcessBuilder(java().replaceAll("java$", "keytool"), "-genkeypair", "-alias", "as",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "JKS",
				"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").start().waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		List<String> text = new ArrayList<>(Arrays.asList("enableTLS=true", "privateKeyStorePath=" + store,
				"privateKeyStorePassword=changeit", "trustStorePath=" + store, "trustStorePassword=changeit"));
		text.addAll(Arrays.asList(lines));
		Files.write(new File(root, "tls.properties").toPath(), text);
		return store;
	}

	/** Creates a user with 901 (no session needed) and returns the reply status. */
	public int createUser(String name, String role, String password) throws Exception {
		try (Client c = client()) {
			return c.createUser(name, role, password);
		}
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** A client socket speaking the access server's protocol. */
	public static class Client implements AutoCloseable {
		public final Socket socket;
		public final DataInputStream in;
		public final DataOutputStream out;
		/** header of the last reply */
		public MsgHeader header;

		/** A client over the standard streams of a server started with the inetd option. */
		public Client(InputStream in, OutputStream out) {
			socket = null;
			this.in = new DataInputStream(in);
			this.out = new DataOutputStream(out);
		}

		public Client(Socket socket) throws IOException {
			this.socket = socket;
			socket.setSoTimeout(30000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void send(int agentId, int type, Message body) throws Exception {
			byte[] data = body == null ? new byte[0] : body.setSize();
			new MsgHeader(agentId, type, data.length).sendMsg(out);
			out.write(data);
			out.flush();
		}

		public void send(int agentId, int type, byte[] data) throws Exception {
			new MsgHeader(agentId, type, data.length).sendMsg(out);
			out.write(data);
			out.flush();
		}

		/** Reads one reply and returns its body; its header is kept in {@link #header}. */
		public DataInputStream reply() throws Exception {
			header = new MsgHeader(in);
			byte[] body = new byte[header.msgLen];
			in.readFully(body);
			return new DataInputStream(new ByteArrayInputStream(body));
		}

		/** Sends a login (15 or 19) and returns the reply body; the reply type is in header. */
		public DataInputStream login(int type, String user, String password) throws Exception {
			send(0, type, new MsgUserAccessLocale(Encryptor.encryptAndEncode(user),
					Encryptor.encryptAndEncode(password), "en", "US", ""));
			return reply();
		}

		/** Sends a message for the server (agent id 0) with a body of these fields; returns the reply body. */
		public DataInputStream call(int type, Object... fields) throws Exception {
			send(0, type, Body.of(fields).bytes());
			return reply();
		}

		/** {@link #call} for replies that start like RetStatus (int status, int n, n strings). */
		public RetStatus status(int type, Object... fields) throws Exception {
			return new RetStatus(call(type, fields));
		}

		public int createUser(String name, String role, String password) throws Exception {
			return createUser(name, role, password, 0, 0, 0, 0, 1, 0);
		}

		/** 901 with the flags disabled, locked, change required, never expires, manage access, force save. */
		public int createUser(String name, String role, String password, int... flags) throws Exception {
			Body b = Body.of(enc(name), name + " full name", role, "description", enc(password));
			for (int flag : flags) {
				b.out.writeByte(flag);
			}
			send(0, 901, b.bytes());
			return new RetStatus(reply()).m_Status;
		}

		/** The session lines (SESSION,index,id,user,login socket,unsolicited socket) of the 924 dump. */
		public String dump() throws Exception {
			DataInputStream r = call(924, "CHCCLP");
			new RetStatus(r);
			return r.readUTF();
		}

		/** Reads the audit events of a type with 921: one map per event (ID, EA_USER, before.KEY, after.KEY). */
		public List<Map<String, String>> events(long from, long to, int type) throws Exception {
			DataInputStream r = call(921, from, to, type);
			RetStatus status = new RetStatus(r);
			if (status.m_Status != 0) {
				throw new IllegalStateException(status.m_StatusInfo[0]);
			}
			List<Map<String, String>> events = new ArrayList<>();
			for (int n = r.readInt(); n > 0; n--) {
				Map<String, String> event = new HashMap<>();
				event.put("ID", Integer.toString(r.readInt()));
				r.readInt();
				r.readLong();
				r.readUTF();
				r.readUTF();
				event.put("EA_USER", r.readUTF());
				r.readUTF();
				r.readUTF();
				r.readUTF();
				for (String image : new String[] { "before.", "after." }) {
					for (int m = r.readInt(); m > 0; m--) {
						event.put(image + r.readUTF(), r.readUTF());
					}
				}
				events.add(event);
			}
			return events;
		}

		@Override
		public void close() throws IOException {
			if (socket != null) {
				socket.close();
			} else {
				out.close();
			}
		}
	}

	/** Builds a message body by hand. */
	public static class Body {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		public final DataOutputStream out = new DataOutputStream(bytes);

		/** Writes each field as the message classes' recMsg reads it: String UTF, Integer int, Long long, Byte byte. */
		public static Body of(Object... fields) throws IOException {
			Body b = new Body();
			for (Object field : fields) {
				if (field instanceof String) {
					b.out.writeUTF((String) field);
				} else if (field instanceof Integer) {
					b.out.writeInt((Integer) field);
				} else if (field instanceof Long) {
					b.out.writeLong((Long) field);
				} else {
					b.out.writeByte((Byte) field);
				}
			}
			return b;
		}

		public byte[] bytes() {
			return bytes.toByteArray();
		}
	}
}
