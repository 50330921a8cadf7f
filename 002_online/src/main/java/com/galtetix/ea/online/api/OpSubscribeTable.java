/*
 * Adds a table to a subscription on a named publisher. The table is looked up in the publisher's
 * catalog by path and name, and only a catalog entry found there is handed to the subscription's
 * addTable. The catalog is consulted before the subscription, so an unknown table is reported even
 * when the subscription name is also wrong.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Catalog;
import com.galtetix.ea.api.publisher.PublishableTable;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the SubscibeTable operation. Add a table to subscription.
 *
 */
class OpSubscribeTable extends AbstractOperation {

    /**
     * Performs the operation.
     * @param ds        The data source
     * @param parameters     The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String  agentName = (String)parameters.get("agent");
        String  subName   = (String)parameters.get("subscription");
        String  path      = (String)parameters.get("path");
        String  table     = (String)parameters.get("table");

        // All four parameters are required, and none has a default.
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
                Catalog c = p.getCatalog();
                // addTable takes the PublishableTable from the catalog, so the table must be
                // listed in the catalog to be subscribed.
                PublishableTable pt = c.getPublishableTable(path, table);
                if (pt == null) {
                    opFailed(parameters, "Table '"+path+"."+table+"' does not exist in the catalog");
                } else {
                    Subscription s = p.getSubscription(subName);
                    if (s != null) {
                        s.addTable(pt);
                        opSuccess(parameters, null);
                    } else {
                        opFailed(parameters, "Subscription '"+subName+"' does not exist.");
                    }
                }
            } catch (ApiException e) {
                opFailed(parameters, e.toString());
            }
        } else {
            opFailed(parameters, "Publisher '"+agentName+"' is not connected.");
        }
    }

}
