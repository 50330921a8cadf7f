/*
 * Runs the shell's commands through scripts and checks what they print. run yields the output
 * lines of a script and is compared with a list, so line order counts except where a test turns
 * part of the lines into a set. shell yields the whole output as one string.
 */
package com.galtetix.ea.online;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The shell's commands against the access server and the stand-ins SRC and TGT. */
class ShellCommandsTest extends ShellTestBase {

	/**
	 * Expected lines that begin with E are messages printed with this exception class name; lines
	 * without it are plain texts.
	 */
	static final String E = "com.galtetix.ea.api.ApiException: ";

	@Test
	void connectionsToServerAndAgents() {
		// getAgents prints both agents. getSubscriptions fails while SRC is not connected and
		// lists TOWH and ARCHIVE once it is; disconnecting makes it fail again, and reconnecting
		// lists them again. Connect and disconnect print nothing on success.
		assertEquals(List.of("SRC (Publisher)", "TGT (Subscriber)", "Publisher 'SRC' is not connected.", "TOWH", "ARCHIVE",
				"Publisher 'SRC' is not connected.", "TOWH", "ARCHIVE"),
				run("getAgents();\ngetSubscriptions(SRC);\nconnectAgent(SRC);\nconnectAgent(TGT);\ngetSubscriptions(SRC);\n"
						+ "disconnectAgent(SRC);\ngetSubscriptions(SRC);\nconnectAgent(SRC);\ngetSubscriptions(SRC);\n"
						+ "disconnectAgent(TGT);\n"));
	}

	@Test
	void subscriptionsAndTheirTables() {
		// ARCHIVE limited to path SALES gives one table and limited to HR gives none; describe
		// works on TOWH only until startMirror makes it active.
		assertEquals(List.of("SALES.CUSTOMER", "SALES.ORDERS", "SALES.ORDERS", E + "Subscription 'TOWH' is active."),
				run("connectAgent(SRC);\ndescribe(SRC, TOWH);\ngetSubscriptionTables(SRC, TOWH);\n"
						+ "getSubscriptionTables(SRC, ARCHIVE, SALES);\ngetSubscriptionTables(SRC, ARCHIVE, HR);\n"
						+ "startMirror(SRC, TOWH);\ndescribe(SRC, TOWH);\n"));
	}

	@Test
	void mirrorRefreshAndTheirActivity() {
		List<String> lines = run("connectAgent(SRC);\nstartRefresh(SRC, TOWH);\nstartRefresh(SRC, TOWH, *all);\n"
				+ "getSubscriptionActivity(SRC, TOWH);\ngetTableStatus(SRC, TOWH, SALES, ORDERS);\nstopMirror(SRC, TOWH);\n"
				+ "stopRefresh(SRC, TOWH);\ngetTableStatus(SRC, TOWH, SALES, ORDERS);\nstartMirror(SRC, *all);\n"
				+ "getSubscriptionStatus(SRC, TOWH);\nstopMirror(SRC, *all, immediate);\nstartMirror(SRC, TOWH, net);\n"
				+ "getSubscriptionActivity(SRC, TOWH);\nstopAll(SRC);\ngetSubscriptionStatus(SRC);\n");
		// The default refresh mode finds no flagged table and fails, while *all starts a refresh
		// shown as activity Refresh and table status refresh. After stopRefresh the table is
		// active, and TOWH runs although *all mirroring reports ARCHIVE.
		assertEquals(List.of(E + "Subscription 'TOWH' has no tables to refresh.", "TOWH Refresh", "refresh",
				E + "Subscription 'TOWH' is not mirroring.", "active", E + "Subscription 'ARCHIVE' has no tables to mirror.",
				"TOWH Running", "TOWH Net Change"), lines.subList(0, 8));
		// After stopAll the listing of every subscription is compared as a set, so the order of
		// its two lines does not count.
		assertEquals(Set.of("ARCHIVE Stopped", "TOWH Stopped"), Set.copyOf(lines.subList(8, lines.size())));
	}

	@Test
	void catalogAndSubscribedTables() {
		// Removing a subscribed table fails. After removing it with n, readdTable and
		// subscribeTable both report it missing from the catalog.
		assertEquals(List.of(E + "Table 'SALES.PRODUCT' is already in the catalog.", "SALES.CUSTOMER", "SALES.ORDERS",
				"SALES.PRODUCT", "refresh", E + "Table 'SALES.PRODUCT' is subscribed to 'TOWH'.",
				"Table 'SALES.PRODUCT' does not exist in the catalog", "Table 'SALES.PRODUCT' does not exist in the catalog",
				"refresh", "idle"),
				run("connectAgent(SRC);\naddTable(SRC, SALES, PRODUCT);\naddTable(SRC, SALES, PRODUCT);\n"
						+ "subscribeTable(SRC, TOWH, SALES, PRODUCT);\ngetSubscriptionTables(SRC, TOWH);\n"
						+ "getTableStatus(SRC, TOWH, SALES, PRODUCT);\nremoveTable(SRC, SALES, PRODUCT);\n"
						+ "unsubscribeTable(SRC, TOWH, SALES, PRODUCT);\nremoveTable(SRC, SALES, PRODUCT, n);\n"
						+ "readdTable(SRC, SALES, PRODUCT);\nsubscribeTable(SRC, TOWH, SALES, PRODUCT);\n"
						+ "readdTable(SRC, SALES, ORDERS);\ngetTableStatus(SRC, TOWH, SALES, ORDERS);\n"
						+ "getTableStatus(SRC, ARCHIVE, SALES, ORDERS);\n"));
	}

	@Test
	void tableStatusAndReplicationMethod() {
		String t = "SRC, TOWH, SALES, CUSTOMER";
		// Switching to refresh keeps the status active, while mirror with journal SALES.SALESJRN
		// turns it to refresh; an unknown journal fails.
		assertEquals(List.of("idle", "active", "refresh", E + "Journal 'SALES.NOJRN' does not exist.", "RRN update is not supported."),
				run("connectAgent(SRC);\nsetTableStatus(" + t + ", idle);\ngetTableStatus(" + t + ");\nsetTableStatus(" + t
						+ ", active);\nsetReplication(" + t + ", \"\", \"\", refresh);\ngetTableStatus(" + t + ");\n"
						+ "setReplication(" + t + ", SALES, SALESJRN, mirror, key);\ngetTableStatus(" + t + ");\n"
						+ "setReplication(" + t + ", SALES, NOJRN, mirror);\nsetReplication(" + t + ", \"\", \"\", mirror, rrn);\n"));
	}

	@Test
	void assignAndDeassignPublishedTables() {
		// The empty item made by the trailing ", " before the appended text is the optional
		// noIndex; indexMode and indexColumns follow it.
		String orders = "assignTable(TGT, SRC, SALES, ORDERS, *null, DWH, ORDERS, *null, *null, *null, ";
		String customer = "assignTable(TGT, SRC, SALES, CUSTOMER, *null, DWH, CUSTOMER, *null, DWH, CUSTIDX, , 1, ";
		// With noIndex empty, the ORDERS target without a unique index asks for a user response
		// and the deassign finds nothing assigned, while noIndex y assigns it.
		assertEquals(List.of("com.galtetix.ea.api.NeedUserResponseException: Target table 'DWH.ORDERS' has no unique index.",
				E + "Table 'SALES.ORDERS' is not assigned.", E + "Table 'SALES.CUSTOMER' is already assigned to 'DWH.CUSTOMER'.",
				E + "Column 'NOPE' does not exist in 'DWH.CUSTOMER'."),
				run("connectAgent(TGT);\n" + orders + ", 0, ID);\ndeassignTable(TGT, SRC, SALES, ORDERS);\n" + orders
						+ "y, 0, ID);\ndeassignTable(TGT, SRC, SALES, ORDERS);\n" + customer + "NAME);\n"
						+ "deassignTable(TGT, SRC, SALES, CUSTOMER);\n" + customer + "NOPE);\n"
						+ "deassignTable(TGT, SRC, SALES, CUSTOMER);\n" + customer + "NAME);\n"));
	}

	@Test
	void errorsAreReportedAndTheSessionGoesOn() {
		// Each statement fails in its own way and the session goes on to the next one; login()
		// comes after a wrong password and a non-numeric port.
		String out = shell("getAgents();\nconnectServer(admin, wrong12, localhost, " + server.port + ");\n"
				+ "connectServer(admin, secret12, localhost, port);\n" + login() + "connectAgent(NOPE);\n"
				+ "getSubscriptions(TGT);\ngetSubscriptions(SRC);\nconnectAgent(SRC);\nconnectAgent(SRC);\ndescribe(SRC, NOSUB);\n"
				+ "getTableStatus(SRC, TOWH, HR, CUSTOMER);\ngetTableStatus(SRC, TOWH, SALES, NOTAB);\n"
				+ "addTable(SRC, SALES, NOTAB);\ndeassignTable(TGT, SRC, SALES, ORDERS);\n"
				+ "assignTable(TGT, SRC, SALES, ORDERS, *null, DWH, ORDERS, *null, *null, *null, , x, ID);\n"
				+ "setTableStatus(SRC, TOWH, SALES, CUSTOMER, busy);\ndescribe(SRC,);\nfoo();\n");
		String[] expected = { "No connection to access server", E + "Invalid user name or password.",
				"java.lang.NumberFormatException: For input string: \"port\"", "Cannot find replication agent 'NOPE'",
				"Cannot find publisher 'TGT'", "Publisher 'SRC' is not connected.", "Agent 'SRC' is currently connected.",
				"Subscription 'NOSUB' does not exist.", "Path 'HR' does not exist. Known paths: [SALES,]",
				"Table 'NOTAB' does not exist.", E + "Table 'SALES.NOTAB' does not exist in the database.",
				"Subscriber 'TGT' is not connected.", "Not numeric indexMode parameter. 'x'",
				"'busy' is not a valid value for parameter 'status'. The valid values are: idle, refresh, active, fixup, fixupWithLog, fixupLogOnly",
				"'subscription' is expected.", "'foo' is not recognized as a command" };
		int at = 0;
		for (String e : expected) {
			// Each text is searched from where the previous one was found, so the texts must
			// appear in this order, with any output between them.
			at = out.indexOf(e, at);
			assertEquals(true, at > 0, e + " in\n" + out);
		}
	}
}
