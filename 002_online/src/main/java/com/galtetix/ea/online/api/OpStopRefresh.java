/*
 * Stops refreshing for one named subscription, or for all of the publisher's subscriptions when
 * the name is '*all'. An immediate or a controlled stop is chosen from the mode string and passed
 * to stopRefresh for each subscription in list order.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the StopRefresh operration.
 *
 */
class OpStopRefresh extends AbstractOperation {

    /** Performs the operation.
     * @param ds        The data source
     * @param parameters     The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String          agentName = (String)parameters.get("agent");
        String          subName   = (String)parameters.get("subscription");
        String          modeStr   = (String)parameters.get("mode");
        // Set only by 'immediate'. A null mode or 'controlled' leaves it false, and any other mode
        // is rejected before the data source is checked.
        boolean         bImmediate = false;

        if (agentName == null || subName == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"' subscription = '"+subName+"' mode = '"+modeStr+"'");
            return;
        }

        if (modeStr != null) {
            if (modeStr.equals("immediate")) {
                bImmediate = true;
            } else if (!modeStr.equals("controlled")) {
                opFailed(parameters, "Invalid refresh stop mode '"+modeStr+"'");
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

                // The publisher supplies the names for '*all'. If it has none, the loop does
                // nothing and the operation still succeeds.
                if (subName.equals("*all")) {
                    subNames = p.getSubscriptionNames();
                } else {
                    subNames = new String[1];
                    subNames[0] = subName;
                }

                // There is no rollback. If a later name is missing or an ApiException is thrown,
                // refreshes stopped for earlier names stay stopped.
                for (int i = 0; i < subNames.length; i++) {
                    s = p.getSubscription(subNames[i]);
                    if (s == null) {
                        opFailed(parameters, "Subscription '"+subNames[i]+"' does not exist.");
                        return;
                    } else {
                        s.stopRefresh(bImmediate);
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
