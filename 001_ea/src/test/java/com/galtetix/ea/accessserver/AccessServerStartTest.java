/*
 * Checks the server from first start to command-line errors. The first user is created and logs in
 * through a child server process. Log rollover is driven inside this JVM. The version banner is
 * printed, and an unknown option must produce help output and the expected exit code.
 */
package com.galtetix.ea.accessserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.common.AccessManifest;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;

class AccessServerStartTest {

	@Test
	void createsFirstUserAndLogsIn() throws Exception {
		try (ServerProcess server = new ServerProcess()) {
			assertEquals(0, server.createUser("admin", "TS System Administrator", "secret12"));
			assertTrue(new File(server.root, "data/users/admin").isFile());
			assertTrue(ServerProcess.log(server.root).contains("Access Server started."));

			try (ServerProcess.Client client = server.client()) {
				// Request 15 is answered with message type 110300 whether the password is right or
				// wrong; a right one gives status 0 with a ClientSessionId property, a wrong one
				// gives status -4.
				DataInputStream reply = client.login(15, "admin", "secret12");
				assertEquals(110300, client.header.msgType);
				RetLoginRec2Extended login = new RetLoginRec2Extended(reply);
				assertEquals(0, login.status);
				assertTrue(login.propertyValues.containsKey("ClientSessionId"), login.propertyValues.toString());
			}
			try (ServerProcess.Client client = server.client()) {
				DataInputStream reply = client.login(15, "admin", "wrong12");
				assertEquals(110300, client.header.msgType);
				assertEquals(-4, new RetStatus(reply).m_Status);
			}
		}
	}

	@Test
	void startsANewLogFileWhenTheLogIsFull() throws Exception {
		// The folder and the 1 MB limit are set before startLogging. After a one-million-character
		// write and a pause of over a second, the next write must leave two files. The static
		// folder is reset in finally for later tests.
		AccessServer.logFolder = Files.createTempDirectory("log").toString();
		System.setProperty(CommandLineArguments.DM_TRACE_FILE_EACH_MB, "1");
		try {
			Log.startLogging(false);
			Log.write("x".repeat(1000 * 1000));
			Thread.sleep(1100);
			Log.write("next");
			assertEquals(2, new File(AccessServer.logFolder).list().length);
		} finally {
			Log.close();
			AccessServer.logFolder = null;
		}
	}

	@Test
	void printsProductNameAndVersion() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			AccessManifest.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String text = out.toString();
		assertTrue(text.contains(AccessManifest.getVersionString()) && !text.contains("PRODUCT_"), text);
	}

	@Test
	void badOptionPrintsHelp() throws Exception {
		// Output is read to the end before waitFor, so the child cannot stall on a full pipe while
		// the test waits at most 30 seconds.
		Process p = new ProcessBuilder(ServerProcess.java(), "-cp", System.getProperty("java.class.path"),
				AccessServer.class.getName(), "10101", "nonsense").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertTrue(out.contains("local_port_count:#"), out);
		assertTrue(!out.contains("PARAM_"), out);
		assertEquals(255, p.exitValue());
	}
}
