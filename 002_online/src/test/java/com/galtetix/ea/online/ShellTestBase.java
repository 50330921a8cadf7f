package com.galtetix.ea.online;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.galtetix.ea.accessserver.ServerProcess;
import com.galtetix.ea.agentstub.AgentSettings;
import com.galtetix.ea.agentstub.AgentStub;
import com.galtetix.ea.agentstub.ReplicationMessages;

/**
 * The access server (a process, prepared by the example's Setup.java) and the stand-ins SRC and
 * TGT, their state loaded afresh from the shipped data files for each test; the shell runs through
 * OnlineUI.main.
 */
abstract class ShellTestBase {

	static ServerProcess server;
	static AgentSettings src, tgt;
	static AgentStub srcAgent, tgtAgent;

	@BeforeAll
	static void startServer() throws Exception {
		server = new ServerProcess();
		src = settings(ServerProcess.freePort(), "source");
		tgt = settings(ServerProcess.freePort(), "target");
		srcAgent = AgentStub.start(src);
		tgtAgent = AgentStub.start(tgt);
		Process setup = new ProcessBuilder(ServerProcess.java(), "-cp", System.getProperty("java.class.path"),
				"example/Setup.java", "localhost", "" + server.port, src.get("port", ""), tgt.get("port", ""))
				.redirectErrorStream(true).start();
		String out = new String(setup.getInputStream().readAllBytes());
		assertEquals(6, out.split(": done").length - 1, out);
	}

	@AfterAll
	static void stop() throws Exception {
		srcAgent.close();
		tgtAgent.close();
		server.close();
	}

	@BeforeEach
	void loadAgentStates() throws Exception {
		ReplicationMessages.install(src);
		ReplicationMessages.install(tgt);
	}

	static AgentSettings settings(int port, String role) throws Exception {
		return new AgentSettings("port=" + port, "role=" + role, "dbUser=repl", "dbPassword=dbpw12",
				"data=../stubs/agent/data/" + role + ".txt");
	}

	static String login() {
		return "connectServer(admin, secret12, localhost, " + server.port + ");\n";
	}

	/** Runs OnlineUI.main with the input as standard input; returns standard output and error. */
	static String shell(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(bytes, true);
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(both);
			System.setErr(both);
			OnlineUI.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	/** Logs in, runs the script and returns the lines the commands print, without the banner, the prompts and blank lines. */
	static List<String> run(String script) {
		String out = shell(login() + script);
		List<String> lines = new ArrayList<>();
		for (String l : out.substring(out.indexOf("Welcome")).split("\n")) {
			l = l.replaceAll("^(> ?)+", "").trim();
			if (!l.isEmpty() && !l.startsWith("Welcome")) {
				lines.add(l);
			}
		}
		return lines;
	}
}
