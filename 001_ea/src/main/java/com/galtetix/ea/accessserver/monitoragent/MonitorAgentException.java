/*
 * Checked exception that carries only a message, for monitor agent failures.
 */
package com.galtetix.ea.accessserver.monitoragent;

public class MonitorAgentException extends Exception {

	public MonitorAgentException(String msg) {
		super(msg);
	}
}
