/*
 * Checked exception with a message and an acknowledge flag read by shouldAcknowledge; the
 * one-argument constructor sets the flag to false.
 */
package com.galtetix.ea.accessserver;

public class AgentConnectionException extends Exception {
    private boolean acknowledge;

    public AgentConnectionException(String message) {
        this(message, false);
    }

    public AgentConnectionException(String message, boolean acknowledge) {
        super(message);
        this.acknowledge = acknowledge;
    }

    public boolean shouldAcknowledge() {
        return acknowledge;
    }
}
