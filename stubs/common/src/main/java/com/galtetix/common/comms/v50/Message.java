/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/** A message on a link: its body starts with the 2-byte message id. */
public class Message {

	public byte[] body;

	final Connection connection;

	Message(Connection connection, byte[] body) {
		this.connection = connection;
		this.body = body;
	}
}
