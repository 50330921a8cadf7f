package com.galtetix.ea.accessserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgUserAccessLocale;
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

		public int createUser(String name, String role, String password) throws Exception {
			Body b = new Body();
			b.out.writeUTF(Encryptor.encryptAndEncode(name));
			b.out.writeUTF(name + " full name");
			b.out.writeUTF(role);
			b.out.writeUTF("description");
			b.out.writeUTF(Encryptor.encryptAndEncode(password));
			b.out.write(new byte[] { 0, 0, 0, 0, 1, 0 });
			send(0, 901, b.bytes());
			return new RetStatus(reply()).m_Status;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** Builds a message body by hand. */
	public static class Body {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		public final DataOutputStream out = new DataOutputStream(bytes);

		public byte[] bytes() {
			return bytes.toByteArray();
		}
	}
}
