/*
 * Opens two sessions, one by 18 and one by a normal login, and uses a one-second ping interval so
 * that a probe of type -5009 reaches the unsolicited channel within the five-second read timeout.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.enc;
import static com.galtetix.ea.accessserver.ServerProcess.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.MsgUserAccessLocale;

/** The heartbeat probes unsolicited channels past a session opened by 18; dead sessions are closed. */
class HeartbeatTest {

	@Test
	void probesUnsolicitedChannelsAndClosesDeadSessions() throws Exception {
		try (ServerProcess server = new ServerProcess("-Ddm.pingInterval=1"); Client c = server.client()) {
			c.createUser("admin", "TS System Administrator", "secret12");
			Client list = server.client();
			list.send(0, 18, new MsgUserAccessLocale(enc("admin"), enc("secret12"), "en", "US", ""));
			list.reply();
			try (Client user = server.client()) {
				Client unsolicited = server.attach(21, properties(user.login(19, "admin", "secret12")).get("ClientSessionId"));
				unsolicited.socket.setSoTimeout(5000);
				unsolicited.reply();
				assertEquals(-5009, unsolicited.header.msgType);
				assertEquals(2, sessions(c));
				list.close();
				ServerProcess.await(() -> sessions(c) == 1);
			}
		}
	}

	/**
	 * Splitting on "SESSION," with limit -1 keeps trailing empty pieces, so n occurrences always
	 * give n+1 pieces: two sessions give 3 pieces and return 2.
	 */
	private static int sessions(Client c) throws Exception {
		return c.dump().split("SESSION,", -1).length - 1;
	}
}
