/*
 * The access server talks TLS to the agent stand-in (an outside server, not rebuilt here),
 * from the start with datastoresAlwaysTLS, or agreed with 1063 with enableTLS alone.
 */
package com.galtetix.ea.agentstub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.Ret1010;
import com.galtetix.ea.messaging.RetStatus;

class AgentTlsTest {

	@Test
	void agentSessionAndPingOverTls() throws Exception {
		for (boolean always : new boolean[] { true, false }) {
			File root = Files.createTempDirectory("as").toFile();
			File store = ServerProcess.tls(root, "datastoresAlwaysTLS=" + always);
			int port = ServerProcess.freePort();
			try (ServerProcess server = new ServerProcess(root, ServerProcess.freePort(), "-Dping.timeout=1000");
					AgentStub agent = AgentStub.start(new AgentSettings("port=" + port, "dbUser=repl", "dbPassword=dbpw12",
							"data=data/source.txt", "keyStore=" + store, "keyStorePassword=changeit"));
					Client setup = server.client(); Client c = server.client(); ServerSocket silent = new ServerSocket(0)) {
				setup.createUser("admin", "TS System Administrator", "secret12");
				setup.login(19, "admin", "secret12");
				AgentJobsTest.createAgent(setup, "SRC", port);
				AgentJobsTest.grant(setup, "admin", "SRC");
				int id = AgentJobsTest.find(AgentJobsTest.login(c, "admin", false), "SRC").agentID;
				c.send(id, 1001, new byte[] { 0, 0, 0, 3 });
				assertEquals(3, c.reply().readInt());
				assertEquals(0, AgentJobsTest.request(c, id, 1004, AgentJobsTest.connectDb("", "")).m_Status); // and its monitor link
				c.send(id, 1010, new byte[0]);
				Ret1010 features = new Ret1010();
				features.recMsg(c.reply());
				assertTrue(features.hasFeature(1, 42)); // the server's mark of an agent link in TLS
				RetStatus ping = c.status(920, "127.0.0.1", port);
				assertEquals(0, ping.m_Status, ping.getInfo());
				assertEquals(1, c.status(920, "127.0.0.1", silent.getLocalPort()).m_Status); // ends with the ping timeout
			}
		}
	}
}
