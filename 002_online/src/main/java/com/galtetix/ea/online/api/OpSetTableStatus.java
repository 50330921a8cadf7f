/*
 * Sets the replication status of one subscribed table, chosen by publisher, subscription, path and
 * table name. The status word is first mapped to a numeric code. The publisher, subscription and
 * table are then looked up in that order, and the code is passed to the table's
 * setReplicationStatus. Any invalid or missing piece ends the call with opFailed; only a completed
 * update calls opSuccess.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.SubscribedTable;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the SetTableStatus operration.
 *
 */
class OpSetTableStatus extends AbstractOperation {

    /** Performs the operation.
     * @param ds            The data source
     * @param parameters    The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String  agentName     = (String)parameters.get("agent");
        String  subName       = (String)parameters.get("subscription");
        String  path          = (String)parameters.get("path");
        String  table         = (String)parameters.get("table");
        String  status        = (String)parameters.get("status");
        // Stays 0 only for 'idle'; every other value is either mapped below or rejected before it
        // is used.
        byte statusType = 0;

        if (agentName == null || subName == null || path == null || table == null || status == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"' " +
                                 "subscription = '"+subName+"' path = '"+path+"' table = '"+table+"' status = '"+status+"'");
            return;
        }

        // status
        if (status.equals("idle")) {
            statusType = 0;
        } else if (status.equals("refresh")) {
            statusType = 1;
        } else if (status.equals("active")) {
            statusType = 2;
        } else if (status.equals("fixup")) {
            statusType = 7;
        } else if (status.equals("fixupWithLog")) {
            statusType = 8;
        } else if (status.equals("fixupLogOnly")) {
            statusType = 9;
        } else {
            // Matching is case-sensitive through String.equals, so 'Idle' is rejected. The codes
            // are not contiguous: 'fixupWithLog' maps to 8, and nothing maps to 3 through 6.
            opFailed(parameters, "Invalid replication status '"+status+"'. Valid statuses are 'idle', 'refresh', 'active', 'fixup', 'fixupWithLog' or 'fixupLogOnly'");
            return;
        }

        // Checked after the status is parsed, so invalid input is reported even when there is no
        // connection.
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
                if (s == null) {
                    opFailed(parameters, "Subscription '"+subName+"' does not exist.");
                    return;
                }

                DBPath[] dbPaths = s.getSubscribedTableDBPaths();
                SubscribedTable t = null;
                // Uses the same exact full-name match as the replication operation. The first
                // matching path decides, and a missing table there fails at once.
                for (int i = 0; i < dbPaths.length; i++) {
                    if (dbPaths[i].getFullName().equals(path)) {
                        t = s.getSubscribedTable(dbPaths[i], table);
                        if (t != null) {
                            t.setReplicationStatus(statusType);
                            opSuccess(parameters, null);
                            return;
                        } else {
                            opFailed(parameters, "Table '"+table+"' does not exist.");
                            return;
                        }
                    }
                }

                // Collects the known path names, with a trailing comma after each, for the error
                // message.
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < dbPaths.length; i++) {
                    buff.append(dbPaths[i].getFullName()).append(",");
                }

                opFailed(parameters, "Path '"+path+"' does not exist. Known paths: ["+buff.toString()+"]");
            } catch (ApiException e) {
                opFailed(parameters, e.toString());
            }
        } else {
            opFailed(parameters, "Publisher '"+agentName+"' is not connected.");
        }
    }

}
