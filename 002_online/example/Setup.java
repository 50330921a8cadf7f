/*
 * Connects to an access server, by default at localhost:10101, and sends its requests one by one
 * over that single connection. It creates admin with 901 and logs in with 19. Then, for each of
 * SRC and TGT, it creates the agent with 905 and gives admin access with 910. The static streams
 * are set in main before any call to request, which uses them to send each body and print the
 * reply status.
 */
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgUserAccessLocale;
import com.galtetix.ea.messaging.RetStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Prepares an empty access server for the example script: the user admin (password secret12),
 * the agents SRC (source, 127.0.0.1:11111) and TGT (target, 127.0.0.1:11112), and admin's access
 * to both with the database login repl/dbpw12. Run it with the server's jar on the class path:
 *   java -cp 001_ea/target/accessserver.jar 002_online/example/Setup.java [host [port [srcPort tgtPort]]]
 */
public class Setup {

	static DataInputStream in;
	static DataOutputStream out;

	public static void main(String[] args) throws Exception {
		try (Socket s = new Socket(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 10101)) {
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeUTF(Encryptor.encryptAndEncode("admin"));
			for (String f : new String[] { "Administrator", "TS System Administrator", "example user" }) {
				d.writeUTF(f);
			}
			d.writeUTF(Encryptor.encryptAndEncode("secret12"));
			// Flag bytes in ServerProcess.createUser order (disabled, locked, change required,
			// never expires, manage access, force save): only manage access is set.
			d.write(new byte[] { 0, 0, 0, 0, 1, 0 });
			request(901, b.toByteArray(), "create user admin");
			request(19, new MsgUserAccessLocale(Encryptor.encryptAndEncode("admin"), Encryptor.encryptAndEncode("secret12"),
					"en", "US", "").setSize(), "log in");
			// Each row holds the name, the port (from args 2 and 3 or the default) and a byte
			// written after the version: 0 for SRC, 1 for TGT.
			String[][] agents = { { "SRC", args.length > 2 ? args[2] : "11111", "0" }, { "TGT", args.length > 3 ? args[3] : "11112", "1" } };
			for (String[] a : agents) {
				// Resetting b empties the buffer behind d, so each body starts fresh while d is
				// reused.
				b.reset();
				d.writeUTF(a[0]);
				d.writeUTF("agent stand-in " + a[0]);
				d.write(new byte[] { 0, 0 });
				d.writeUTF("127.0.0.1");
				d.writeInt(Integer.parseInt(a[1]));
				d.writeByte(0);
				d.writeUTF("1");
				d.writeByte(Integer.parseInt(a[2]));
				// The agent's database name, login and password are left empty.
				d.writeUTF("");
				d.writeUTF("");
				d.writeUTF("");
				d.writeByte(0);
				request(905, b.toByteArray(), "create agent " + a[0]);
				b.reset();
				d.writeUTF(Encryptor.encryptAndEncode("admin"));
				d.writeUTF(a[0]);
				d.writeUTF("salesdb");
				d.writeUTF(Encryptor.encryptAndEncode("repl"));
				d.writeUTF(Encryptor.encryptAndEncode("dbpw12"));
				// Access flag bytes, read-only off and the other three on, as ManagementTest's
				// access sends them.
				d.write(new byte[] { 0, 1, 1, 1 });
				request(910, b.toByteArray(), "give admin access to " + a[0]);
			}
		}
	}

	/**
	 * Writes a header with agent id 0, then the body, and reads exactly one reply. A nonzero
	 * status is only printed, so later requests are still sent.
	 */
	static void request(int type, byte[] body, String what) throws Exception {
		new MsgHeader(0, type, body.length).sendMsgHeader(out);
		out.write(body);
		out.flush();
		MsgHeader h = new MsgHeader(in);
		byte[] data = new byte[h.msgLen];
		in.readFully(data);
		RetStatus r = new RetStatus(new DataInputStream(new ByteArrayInputStream(data)));
		System.out.println(what + ": " + (r.getStatus() == 0 ? "done" : r.getStatus() + " " + r.getInfo()));
	}
}
