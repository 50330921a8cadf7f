/*
 * Starts a refresh for one named subscription, or for all of the publisher's subscriptions when
 * the name is '*all'. The mode decides whether every table is refreshed ('*all') or only the
 * flagged ones, which is the default. That flag is passed to startRefresh for each subscription in
 * turn.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the StartRefresh operration.
 *
 */
class OpStartRefresh extends AbstractOperation {

    /**
     * Performs the operation.
     * @param ds        The data source
     * @param parameters     The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String      agentName      = (String)parameters.get("agent");
        String      subName        = (String)parameters.get("subscription");
        String      modeStr        = (String)parameters.get("mode");
        // False for a null mode or 'flagged'; only '*all' sets it, and any other value is rejected
        // before the data source is used. '*all' has separate meanings in the mode and
        // subscription parameters.
        boolean     bAllTables     = false;

        if (agentName == null || subName == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"' subscription = '"+subName+"' mode = '"+modeStr+"'");
            return;
        }

        if (modeStr != null) {
            if (modeStr.equals("*all")) {
                bAllTables = true;
            } else if (!modeStr.equals("flagged")) {
                opFailed(parameters, "Invalid refresh mode '"+modeStr+"'");
                return;
            }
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
                Subscription s;
                String[] subNames;
                
                // A single name is wrapped in a one-element array so that one loop serves both
                // cases.
                if (subName.equals("*all")) {
                    subNames = p.getSubscriptionNames();
                } else {
                    subNames = new String[1];
                    subNames[0] = subName;
                }

                // A missing subscription ends the loop with opFailed, but refreshes already
                // started for earlier names are left running.
                for (int i = 0; i < subNames.length; i++) {
                    s = p.getSubscription(subNames[i]);
                    if (s == null) {
                        opFailed(parameters, "Subscription '"+subNames[i]+"' does not exist.");
                        return;
                    } else {
                        s.startRefresh(bAllTables);
                    }
                }
                opSuccess(parameters, null);
            } catch (ApiException e) {
                opFailed(parameters, e.toString());
            }
        } else {
            opFailed(parameters, "Publisher '"+agentName+"' is not connected.");
        }
    }

}
