package com.galtetix.ea.accessserver;

/**
 * Unit of work that uses an AgentConnection as its data source.
 *
 */
interface Job {
	/**
	 * Interface fields are implicitly public static final constants.
	 */
	byte HEADER = 1;
	byte BODY = 2;
	
	public AgentConnection getAgentConnection();
	public void workOn();
}
