/*
 * Removes a table from a subscription on a named publisher. The publisher turns the path string
 * into a path object, and the subscribed table is looked up under it. removeTable is called only
 * if that table is found.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.SubscribedTable;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the UnsubscibeTable operation. Removes a table from the subscription.
 *
 */
class OpUnsubscribeTable extends AbstractOperation {

    /**
     * Performs the operation.
     * @param ds        The data source
     * @param parameters     The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String   agentName = (String)parameters.get("agent");
        String   subName   = (String)parameters.get("subscription");
        String   path      = (String)parameters.get("path");
        String   table     = (String)parameters.get("table");

        if (agentName == null || subName == null || path == null || table == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"' subscription = '"+subName+"' path = '"+path+"' table = '"+table+"'");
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

        if (p.isConnected()) {
            try {
                Subscription s = p.getSubscription(subName);
                // A missing subscription fails, but a table that is not subscribed does not. The
                // call then succeeds without changing anything, so repeating the operation
                // succeeds again.
                if (s != null) {
                    SubscribedTable st = s.getSubscribedTable(p.getDBPath(path), table);
                    if (st != null) {
                        s.removeTable(st);
                    }
                    opSuccess(parameters, null);
                } else {
                    opFailed(parameters, "Subscription '"+subName+"' does not exist.");
                }
            } catch (ApiException e) {
                opFailed(parameters, e.toString());
            }
        } else {
            opFailed(parameters, "Publisher '"+agentName+"' is not connected.");
        }
    }

}
