/*
 * Stops all activity of one named publisher, after checking that the agent parameter is present,
 * the data source is open and the publisher is connected.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;

import java.util.Properties;

/**
 * Performs the StopAll operation.
 *
 */
class OpStopAll extends AbstractOperation {

    /**
     * Performs the operation.
     * @param ds       The data source
     * @param parameters    The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String      agentName      = (String)parameters.get("agent");

        if (agentName == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"'");
            return;
        }

        if (!ds.isOpen()) {
            opFailed(parameters, "No connection to access server");
            return;
        }

        Publisher p = ds.getPublisher(agentName);
        if (p == null) {
            opFailed(parameters, "Cannot find publisher '"+agentName+"'");
            return;
        }

        // A known but unconnected publisher is reported separately from an unknown one.
        // stopAllActivity is called only when the publisher is connected, and its ApiException
        // becomes the failure text.
        if (p.isConnected()) {
            try {
                p.stopAllActivity();
                opSuccess(parameters, null);
            } catch (ApiException e) {
                opFailed(parameters, e.toString());
            }
        } else {
            opFailed(parameters, "Publisher '"+agentName+"' is not connected.");
        }
    }

}
