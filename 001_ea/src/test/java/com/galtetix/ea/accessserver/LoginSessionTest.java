/*
 * Runs two scenarios, each on a fresh server. The first logs in with 19, takes that one session
 * through its requests and extra sockets in a set order, and ends it with 1. It then checks that
 * 22 fails and that 18 on a new connection still lists agents. The second creates users with
 * different account flags and drives failed logins, locking, a required password change and policy
 * changes.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.agent;
import static com.galtetix.ea.accessserver.ServerProcess.enc;
import static com.galtetix.ea.accessserver.ServerProcess.policy;
import static com.galtetix.ea.accessserver.ServerProcess.properties;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.ObjectInputStream;

import org.junit.jupiter.api.Test;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.MsgChangePW;
import com.galtetix.ea.messaging.MsgGetUserInfo;
import com.galtetix.ea.messaging.MsgInt;
import com.galtetix.ea.messaging.MsgUserAccess;
import com.galtetix.ea.messaging.MsgUserAccessLocale;
import com.galtetix.ea.messaging.RetAccessParameters;
import com.galtetix.ea.messaging.RetChangePW;
import com.galtetix.ea.messaging.RetLoginRec;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;
import com.galtetix.ea.messaging.RetUserInfo;
import com.galtetix.ea.messaging.SingleString;

/** Handshakes, the session's sockets, the requests after login and the login policy. */
class LoginSessionTest {

	/**
	 * Role given to admin in both tests.
	 */
	static final String ADMIN = "TS System Administrator";

	@Test
	void handshakesSessionSocketsAndRequestsAfterLogin() throws Exception {
		try (ServerProcess server = new ServerProcess(); Client c = server.client()) {
			c.createUser("admin", ADMIN, "secret12");
			// Agent ag1 and admin's access to it, with database db1 and login login1, are set up
			// before login so that 8 and 14 have data to answer with.
			c.status(905, agent("ag1", 1));
			c.status(910, enc("admin"), "ag1", "db1", "login1", enc("pw"), (byte) 0, (byte) 0, (byte) 1, (byte) 1);

			String session = properties(c.login(19, "admin", "secret12")).get("ClientSessionId");
			// 17 with the same credentials on the logged-in connection returns the existing
			// ClientSessionId instead of a new one.
			c.send(0, 17, new MsgUserAccess(enc("admin"), enc("secret12"), "en", "US", ""));
			assertEquals(session, properties(c.reply()).get("ClientSessionId"));

			c.send(0, 6, (Message) null);
			assertEquals(AccessServer.VERSION, new SingleString(c.reply()).m_Str);
			c.send(0, 7, new MsgInt(1));
			assertEquals(0, new RetStatus(c.reply()).m_Status);
			c.send(0, 7, new MsgInt(2));
			assertEquals(1, new RetStatus(c.reply()).m_Status);
			c.send(0, 8, new SingleString("ag1"));
			assertEquals(-5, new RetAccessParameters(c.reply()).getStatus()); // viewing not allowed
			// Unlike 8, 14 returns the parameters stored by 910: the database id, then the login
			// name. An agent without access gives status 1.
			c.send(0, 14, new SingleString("ag1"));
			RetAccessParameters access = new RetAccessParameters(c.reply());
			assertEquals("db1 login1", access.m_DBid + " " + access.m_DBUserName);
			c.send(0, 14, new SingleString("other"));
			assertEquals(1, new RetStatus(c.reply()).m_Status);
			assertEquals(0, c.status(52).m_Status);

			// 22: a second socket of the same session
			try (Client second = server.attach(22, session)) {
				assertEquals(-22, second.header.msgType);
				// With an empty name, 3 describes the session's own user; the name comes back
				// encrypted and is decoded before the comparison.
				second.send(0, 3, new MsgGetUserInfo(""));
				RetUserInfo info = new RetUserInfo(second.reply());
				assertEquals("admin " + ADMIN, Encryptor.decodeAndDecrypt(info.m_UserName) + " " + info.m_UserRole);
				second.send(0, 5, (Message) null); // the serialized User, without a header
				assertEquals("admin", ((User) new ObjectInputStream(second.in).readObject()).getUsername());
			}
			// 21: the unsolicited channel; when the client closes it, the session lets it go
			Client unsolicited = server.attach(21, session);
			assertEquals(-21, unsolicited.header.msgType);
			// The dump ends with ,[CLOSED] only once the channel is let go, so checking before
			// close and waiting after it tells the two states apart.
			assertFalse(c.dump().trim().endsWith(",[CLOSED]"));
			unsolicited.close();
			ServerProcess.await(() -> c.dump().trim().endsWith(",[CLOSED]"));
			// 1 ends the session: its socket closes and 22 no longer finds it
			c.send(0, 1, (Message) null);
			assertThrows(EOFException.class, c::reply);
			try (Client late = server.attach(22, session)) {
				// A refused attach answers with message type 1 instead of -22.
				assertEquals(1, late.header.msgType);
			}
			// 18 on a new connection: 139 with the agents the user may use
			try (Client list = server.client()) {
				list.send(0, 18, new MsgUserAccessLocale(enc("admin"), enc("secret12"), "en", "US", ""));
				RetLoginRec agents = new RetLoginRec(list.reply());
				assertEquals(139, list.header.msgType);
				assertEquals("ag1 1", agents.items[0].agentName + " " + agents.itemNum);
			}
		}
	}

	@Test
	void loginPolicy() throws Exception {
		try (ServerProcess server = new ServerProcess(); Client c = server.client()) {
			c.createUser("admin", ADMIN, "secret12");
			// The six numbers are account flags. Judging by the logins below, the third makes the
			// first login ask for a new password (-8), and the first makes the login fail with -4.
			c.createUser("changer", "TS Operator", "first12", 0, 0, 1, 0, 0, 0);
			c.createUser("off", "TS Operator", "offpw12", 1, 0, 0, 0, 0, 0);
			c.createUser("weak", "TS Operator", "abc", 0, 0, 0, 0, 0, 1); // saved without the complexity check
			c.createUser("fresh", "TS Monitor", "fresh12");

			// An unknown user, a disabled one and two wrong passwords each get -4, while weak's
			// right password gets -22.
			assertArrayEquals(new int[] { -4, -4, -4, -4, -22 }, new int[] { login(server, "ghost", "secret12"),
					login(server, "off", "offpw12"), login(server, "admin", "wrong12"), login(server, "admin", "wrong12"),
					login(server, "weak", "abc") });
			try (Client ok = server.client()) {
				RetLoginRec2Extended reply = new RetLoginRec2Extended(ok.login(15, "admin", "secret12"));
				// The successful login reports the two wrong passwords before it as failedTimes 2.
				assertEquals("0 2", reply.status + " " + reply.failedTimes);
			}
			// the third failure in a row locks the account, then the right password is refused too
			for (int i = 0; i < 3; i++) {
				assertEquals(-4, login(server, "admin", "wrong12"));
			}
			try (Client locked = server.client()) {
				// The locked account is recognised by its message text, compared with the default
				// text for ACCOUNT_LOCKED_LOGIN_FAILURES.
				assertEquals(new LocalizedErrorMessage("ACCOUNT_LOCKED_LOGIN_FAILURES").getDefaultError(),
						new RetStatus(locked.login(15, "admin", "secret12")).m_StatusInfo[0]);
			}

			// password change required (-8), answered with 4 on the same connection
			try (Client changer = server.client()) {
				assertEquals(-8, new RetStatus(changer.login(15, "changer", "first12")).m_Status);
				assertEquals(1, change(changer, "first12", "ab1")); // complexity
				assertEquals(1, change(changer, "first12", "first12")); // history
				assertEquals(1, change(changer, "wrong12", "second12"));
				// With the right current password and a new one that passes the checks, 4 returns
				// 0 and the new password logs in.
				assertEquals(0, change(changer, "first12", "second12"));
				assertEquals(0, new RetStatus(changer.login(15, "changer", "second12")).m_Status);
			}
			// a new policy is in force at once: passwords expire, new accounts expire and are locked
			c.status(919, policy(6, 0, 0, false));
			assertEquals(-8, login(server, "changer", "second12"));
			assertEquals(-4, login(server, "fresh", "fresh12"));
			// Even with 90 and 15 in the second and third places, the fresh account is still
			// refused.
			c.status(919, policy(6, 90, 15, false));
			assertEquals(-4, login(server, "fresh", "fresh12"));
		}
	}

	/**
	 * Same pattern as in LdapTest: one connection per attempt, returning only the status.
	 */
	private static int login(ServerProcess server, String user, String password) throws Exception {
		try (Client c = server.client()) {
			return new RetStatus(c.login(15, user, password)).m_Status;
		}
	}

	/**
	 * Always changes the user changer, with both passwords passed through enc; the reply status is
	 * 0 on success and 1 for each refusal seen here.
	 */
	private static int change(Client c, String current, String next) throws Exception {
		c.send(0, 4, new MsgChangePW(enc("changer"), enc(current), enc(next)));
		return new RetChangePW(c.reply()).m_Status;
	}
}
