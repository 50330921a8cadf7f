/*
 * Starts an in-memory UnboundID LDAP directory on the loopback address and an access server whose
 * ldap.properties points at it. It then checks the two modes chosen by dm.ldapAuthentication. In
 * full mode, access users sit under ou=as and agents under ou=datastore. In authonly mode, the
 * password is checked by binding while users stay in files. Each test shuts its directory down in
 * finally, whether or not the server starts.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.agent;
import static com.galtetix.ea.accessserver.ServerProcess.enc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetStatus;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/** Users log in by an LDAP bind; in full mode users and agents are kept in the directory. */
class LdapTest {

	/**
	 * Root suffix of the test directory; every DN here is built on it.
	 */
	static final String BASE = "dc=example,dc=com";

	/** A directory on 127.0.0.1 with the people who may bind and an access manager in ou=as. */
	static InMemoryDirectoryServer directory(SSLSocketFactory startTls) throws Exception {
		// Port 0 lets the system pick a free port, read back later with getListenPort; a non-null
		// factory enables StartTLS on the listener, and null leaves it plain.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0,
				startTls));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
		for (String ou : new String[] { "people", "as", "datastore" }) {
			directory.add("dn: ou=" + ou + "," + BASE, "objectClass: organizationalUnit", "ou: " + ou);
		}
		// Each person gets a bind password derived from the uid, which the logins in the tests
		// use.
		for (String uid : new String[] { "admin", "bob" }) {
			directory.add("dn: uid=" + uid + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + uid,
					"cn: " + uid, "sn: " + uid, "userPassword: " + uid + "pw");
		}
		// This entry makes admin an access user in full mode; the last test deletes it to leave
		// none.
		directory.add("dn: cn=admin,ou=as," + BASE, "objectClass: person", "cn: admin", "sn: TS Access Manager");
		directory.startListening();
		return directory;
	}

	/**
	 * Writes ldap.properties in a new temporary root, with simple binds against the directory's
	 * real port. Extra lines are joined on at the end, so with none the file ends in an empty
	 * line.
	 */
	static File root(InMemoryDirectoryServer directory, String... more) throws Exception {
		File root = Files.createTempDirectory("as").toFile();
		Files.write(new File(root, "ldap.properties").toPath(), String.join("\n", "ldapHost=127.0.0.1",
				"ldapPort=" + directory.getListenPort(), "ldapAuthMeth=SIMPLE", "authUserBaseDN=ou=people," + BASE,
				"authUserIDAttribute=uid", "cdcBaseDN=" + BASE, String.join("\n", more)).getBytes());
		return root;
	}

	/**
	 * Uses a new connection per attempt and returns only the status.
	 */
	static int login(ServerProcess server, String user, String password) throws Exception {
		try (Client c = server.client()) {
			return new RetStatus(c.login(15, user, password)).m_Status;
		}
	}

	@Test
	void fullModeOverStartTlsKeepsUsersAndAgentsInTheDirectory() throws Exception {
		// The same keystore is the directory's server key and the access server's trust store, so
		// the StartTLS handshake can succeed.
		File keys = ServerProcess.tls(Files.createTempDirectory("ks").toFile());
		InMemoryDirectoryServer directory = directory(new SSLUtil(new KeyStoreKeyManager(keys, "changeit".toCharArray()),
				null).createSSLSocketFactory());
		try (ServerProcess server = new ServerProcess(root(directory, "useTLS=true"), ServerProcess.freePort(),
				"-Ddm.ldapAuthentication=full", "-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=changeit")) {
			assertEquals(-4, login(server, "admin", "wrong"));
			try (Client c = server.client()) {
				assertEquals(0, new RetStatus(c.login(15, "admin", "adminpw")).m_Status);
				// carl can't bind, so he can't be an access user
				assertArrayEquals(new int[] { 0, 1 }, new int[] { c.createUser("bob", "TS Operator", "x"),
						c.createUser("carl", "TS Operator", "x") });
				// In full mode a created user becomes a cn entry under ou=as, with the role in sn.
				assertEquals("TS Operator", directory.getEntry("cn=bob,ou=as," + BASE).getAttributeValue("sn"));
				assertEquals(0, c.status(902, enc("bob"), "Bob", "TS Administrator", "d", enc("x"), (byte) 0, (byte) 0,
						(byte) 0, (byte) 0, (byte) 0, (byte) 0).m_Status);
				// 905 adds the agent and 910 gives bob access to it through database db1; the
				// agent then shows up under ou=datastore with its name in the description.
				assertEquals(0, c.status(905, agent("ag1", 1)).m_Status);
				assertEquals(0, c.status(910, enc("bob"), "ag1", "db1", "login", enc("pw"), (byte) 0, (byte) 1, (byte) 1,
						(byte) 1).m_Status);
				assertTrue(directory.getEntry("cn=ag1,ou=datastore," + BASE).getAttributeValue("description").contains("ag1"));
			}
			// with no session left the directory is read again, first through bob, who can't write
			ServerProcess.await(() -> ServerProcess.log(server.root).contains("disposed"));
			try (Client bob = server.client(); Client c = server.client()) {
				assertEquals(0, new RetStatus(bob.login(15, "bob", "bobpw")).m_Status);
				assertEquals(0, new RetStatus(c.login(15, "admin", "adminpw")).m_Status);
				// 913 returns a count and then agent names. 915 gives the user's details with the
				// role second, which shows the 902 change was stored. 917 returns one access entry
				// for bob.
				DataInputStream r = c.call(913);
				new RetStatus(r);
				assertEquals("1 ag1", r.readInt() + " " + r.readUTF());
				r = c.call(915, enc("bob"));
				new RetStatus(r);
				r.readUTF(); // the full name is not kept in the directory
				assertEquals("TS Administrator", r.readUTF());
				r = c.call(917, enc("bob"), "");
				new RetStatus(r);
				assertEquals(1, r.readInt());
				// a user that the directory does not hold is refused, not reported as changed or listed
				assertArrayEquals(new int[] { 1, 1 }, new int[] { c.status(902, enc("ghost"), "Ghost", "TS Operator", "d",
						enc("x"), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0).m_Status,
						c.status(917, enc("ghost"), "").m_Status });

				// 904 and 908 take a count of 1 followed by a user or agent name; the deletions
				// remove both entries from the directory.
				assertArrayEquals(new int[] { 0, 0 }, new int[] { c.status(904, 1, enc("bob")).m_Status,
						c.status(908, 1, "ag1").m_Status });
				assertNull(directory.getEntry("cn=bob,ou=as," + BASE));
				assertNull(directory.getEntry("cn=ag1,ou=datastore," + BASE));
			}
		} finally {
			directory.shutDown(true);
		}
	}

	@Test
	void authOnlyModeChecksThePasswordByBindAndKeepsUsersInFiles() throws Exception {
		InMemoryDirectoryServer directory = directory(null);
		try (ServerProcess server = new ServerProcess(root(directory), ServerProcess.freePort(),
				"-Ddm.ldapAuthentication=authonly")) {
			// The file password given here never logs in; only the bind password does, and a uid
			// with no directory entry fails the same way.
			assertEquals(0, server.createUser("admin", "TS System Administrator", "unused"));
			assertArrayEquals(new int[] { -4, -4 }, new int[] { login(server, "admin", "unused"),
					login(server, "ghost", "ghostpw") });
			try (Client c = server.client()) {
					assertEquals(0, new RetStatus(c.login(15, "admin", "adminpw")).m_Status);
					// carl has no directory entry, so creating him fails even though users are
					// stored in files.
					assertArrayEquals(new int[] { 0, 1 }, new int[] { c.createUser("bob", "TS Operator", "x"),
							c.createUser("carl", "TS Operator", "x") });
			}
			assertTrue(new File(server.root, "data/users/bob").isFile());
			assertNull(directory.getEntry("cn=bob,ou=as," + BASE));
			assertEquals(0, login(server, "bob", "bobpw"));
		} finally {
			directory.shutDown(true);
		}
	}

	@Test
	void fullModeWithoutAccessUsersRefusesLoginWithoutError() throws Exception {
		InMemoryDirectoryServer directory = directory(null);
		// With the access-manager entry deleted, full mode has no access users. Two logins on two
		// connections are refused with -4, and the log must show no NullPointerException.
		directory.delete("cn=admin,ou=as," + BASE);
		try (ServerProcess server = new ServerProcess(root(directory), ServerProcess.freePort(),
				"-Ddm.ldapAuthentication=full")) {
			try (Client a = server.client(); Client b = server.client()) {
				assertArrayEquals(new int[] { -4, -4 }, new int[] { new RetStatus(a.login(15, "admin", "adminpw")).m_Status,
						new RetStatus(b.login(15, "admin", "adminpw")).m_Status });
			}
			assertFalse(ServerProcess.log(server.root).contains("NullPointerException"));
		} finally {
			directory.shutDown(true);
		}
	}
}
