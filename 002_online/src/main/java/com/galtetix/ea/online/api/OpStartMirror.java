/*
 * Starts mirroring for one named subscription, or for every subscription of the publisher when the
 * name is '*all'. The mode string chooses between continuous mirroring, the default, and 'net'
 * mode, which is passed to startMirror as false. Subscriptions are processed in order, and each
 * one is started as soon as it is found.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the StartMirror operation.
 *
 */
class OpStartMirror extends AbstractOperation {

    /**
     * Performs the operation.
     * @param ds        The data source
     * @param parameters     The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String          agentName  = (String)parameters.get("agent");
        String          subName    = (String)parameters.get("subscription");
        String          modeStr    = (String)parameters.get("mode");
        // This is the value used when mode is absent or 'continuous'. Only 'net' clears it, and
        // any other value fails before the server is contacted.
        boolean         bContinous = true;

        if (agentName == null || subName == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"' subscription = '"+subName+"' mode = '"+modeStr+"'");
            return;
        }
        
        if (modeStr != null) {
            if (modeStr.equals("net")) {
                bContinous = false;
            } else if (!modeStr.equals("continuous")) {
                opFailed(parameters, "Invalid mirroring mode '"+modeStr+"'");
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
                
                // With '*all', the names come from the publisher. An empty list starts nothing but
                // still reports success.
                if (subName.equals("*all")) {
                    subNames = p.getSubscriptionNames();
                } else {
                    subNames = new String[1];
                    subNames[0] = subName;
                }

                // Stops at the first missing subscription or ApiException. Subscriptions earlier
                // in the list stay started, because nothing is rolled back.
                for (int i = 0; i < subNames.length; i++) {
                    s = p.getSubscription(subNames[i]);
                    if (s == null) {
                        opFailed(parameters, "Subscription '"+subNames[i]+"' does not exist.");
                        return;
                    } else {
                        s.startMirror(bContinous);
                    }
                }
                opSuccess(parameters, null);
                return;
            } catch (ApiException e) {
                opFailed(parameters, e.toString());
            }
        } else {
            opFailed(parameters, "Publisher '"+agentName+"' is not connected.");
        }
    }

}
