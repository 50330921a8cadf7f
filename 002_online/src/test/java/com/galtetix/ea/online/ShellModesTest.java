/*
 * Starts the shell in interactive, compile, batch and telnet modes and checks what each prints or
 * writes. Tests that compile reset OnlineException's static exit flag in finally. While the flag
 * is set, every online exception ends its session, and the flag would outlive the test.
 */
package com.galtetix.ea.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess;

/** The modes of the shell: interactive with help, compile and batch, telnet. */
class ShellModesTest extends ShellTestBase {

	@Test
	void interactiveWithHelpGoesOnAfterErrors() {
		String out = shell("help();\nfoo();\nhelp(stopAll);\ngetAgents(x);\nstartMirror(SRC, TOWH, fast);\n" + login()
				+ "getAgents();\n");
		assertTrue(out.startsWith("undefined\nWelcome to the Northwind Sync Shell (Version "), out);
		assertTrue(out.contains("type help(command-name)\naddTable\nassignTable\n"), out);
		assertTrue(out.contains("'foo' is not recognized as a command"), out);
		assertTrue(out.contains("stopAll(agent)\n\nStops every replication activity of a publisher."), out);
		// getAgents takes no parameters, so the x where the closing bracket belongs is rejected.
		assertTrue(out.contains("')' is expected."), out);
		assertTrue(out.contains("'fast' is not a valid value for parameter 'mode'. The valid values are: continuous, net"), out);
		assertTrue(out.contains("> \nSRC (Publisher)\nTGT (Subscriber)\n"), out);
		// characters of several bytes before a command leave it whole
		assertTrue(shell("// h\u00e9llo w\u00f6rld\nhelp(stopAll);\n").contains("stopAll(agent)"));
	}

	@Test
	void compiledScriptRunsInBatchUnlessChanged() throws Exception {
		File dir = Files.createTempDirectory("shell").toFile();
		File script = new File(dir, "s.txt"), compiled = new File(dir, "s.bin"), changed = new File(dir, "t.bin");
		Files.writeString(script.toPath(), "// list the agents\n" + login() + "getAgents();\n");
		try {
			assertEquals("", shell("", "-c", script.getPath(), compiled.getPath()));
		} finally {
			OnlineException.setExitFlag(false);
		}
		String text = Files.readString(compiled.toPath());
		// The compiled file keeps the comment and the connectServer statement but not the clear
		// password.
		assertTrue(text.startsWith("// list the agents\nconnectServer(admin, ") && !text.contains("secret12"), text);
		assertEquals(List.of("SRC (Publisher)", "TGT (Subscriber)"), List.of(shell("", "-b", compiled.getPath()).trim().split("\n")));

		// Only the comment holds lower-case "agents", so this changes nothing but a comment. Even
		// that makes password decryption fail.
		Files.writeString(changed.toPath(), text.replace("agents", "agents!"));
		for (File f : new File[] { changed, script }) {
			String out = shell("", "-b", f.getPath());
			// The uncompiled script fails the same way; no agent appears because batch mode runs
			// no statement until every password decrypts.
			assertTrue(out.startsWith("Password decryption failed.") && !out.contains("SRC"), out);
		}
	}

	@Test
	void compileErrorEndsCompilation() throws Exception {
		File script = File.createTempFile("bad", ".txt");
		Files.writeString(script.toPath(), "help();\nfoo();\n");
		try {
			// Only the error appears: help is not run while compiling, and the error ends the
			// compilation.
			assertEquals("'foo' is not recognized as a command\n", shell("", "-c", script.getPath()));
		} finally {
			OnlineException.setExitFlag(false);
		}
	}

	@Test
	void telnetServesASessionPerConnection() throws Exception {
		int port = ServerProcess.freePort();
		Thread t = new Thread(() -> OnlineUI.main(new String[] { "-t", "" + port }));
		t.setDaemon(true);
		t.start();
		// Two connections in turn check that each one gets a session of its own.
		for (int i = 0; i < 2; i++) {
			try (Socket s = connect(port)) {
				OutputStream out = s.getOutputStream();
				// telnet negotiation (IAC WILL ECHO, IAC SB .. IAC SE) and a NUL are left out
				out.write(new byte[] { (byte) 255, (byte) 251, 1, (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240 });
				out.write(("help(stop\0All);\r\n" + login() + "getAgents();\r\n").getBytes());
				// Ending the output gives the session end of input, so readAllBytes returns once
				// the server side closes.
				s.shutdownOutput();
				String text = new String(s.getInputStream().readAllBytes());
				assertTrue(text.contains("Welcome") && text.contains("stopAll(agent)") && text.contains("TGT (Subscriber)"), text);
			}
		}
	}

	static Socket connect(int port) throws Exception {
		// Tries up to 101 times, 100 ms apart, because the server thread may not be listening yet.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
