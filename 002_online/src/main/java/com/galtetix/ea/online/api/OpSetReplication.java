/*
 * Translates string parameters into a replication setting for one subscribed table on a named
 * publisher. The method and mode strings are folded into one bit-flag byte. An optional journal is
 * turned into a table handle by the publisher. The target table is then found by matching the path
 * against the subscription's table paths, and the setting is applied to it. Each failure is
 * reported through opFailed and ends the method at once; only an applied setting calls opSuccess.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.SubscribedTable;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

/**
 * Performs the SetReplication operration.
 *
 */
class OpSetReplication extends AbstractOperation {

    /**
     * Performs the operation.
     * @param ds        The data source
     * @param parameters     The operation parameters
     */
    protected void _execute(DataSource ds, Properties parameters) {
        String  agentName     = (String)parameters.get("agent");
        String  subName       = (String)parameters.get("subscription");
        String  path          = (String)parameters.get("path");
        String  table         = (String)parameters.get("table");
        String  jrnPath       = (String)parameters.get("jrnPath");
        String  jrnName       = (String)parameters.get("jrnName");
        DBTable jrn           = null;
        String  method        = (String)parameters.get("method");
        String  modeStr       = (String)parameters.get("mode");
        // Bit flags built from method and mode. With method 'mirror' and mode 'rrn' it becomes 1|8
        // = 9; with 'refresh' and no mode it becomes 2|4 = 6.
        byte    repType       = 0;

        // Mode is not required here, because a null mode is treated as 'key' below. These checks
        // run before the data source is touched, so bad input fails without any server call.
        if (agentName == null || subName == null || path == null || table == null || jrnPath == null || jrnName == null || method == null) {
            opFailed(parameters, "Some parameters are missing: agent = '"+agentName+"' " +
                                 "subscription = '"+subName+"' path = '"+path+"' table = '"+table+"' method = '"+method+"' mode = '"+modeStr+"'");
            return;
        }

        // method: refresh = 2, mirror = 1
        if (method.equals("refresh")) {
            repType |= 2;
        } else if (method.equals("mirror")) {
            repType |= 1;
        } else {
            opFailed(parameters, "Invalid replication method '"+method+"'. Valid methods are 'refresh' or 'mirror'");
            return;
        }

        // mode: key = 4, rrn = 8
        if (modeStr == null || modeStr.equals("key")) {
            repType |= 4;
        } else if (modeStr.equals("rrn")) {
            repType |= 8;
        } else {
            opFailed(parameters, "Invalid update mode '"+modeStr+"'");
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
                // Checked only when the rrn bit (8) is set, and only after the publisher is known
                // to be connected; key mode never asks the publisher.
                if ((repType & 8) != 0 && !p.isRRNUpdateSupported()) {
                    opFailed(parameters, "RRN update is not supported.");
                    return;
                }

                Subscription s = p.getSubscription(subName);
                if (s == null) {
                    opFailed(parameters, "Subscription '"+subName+"' does not exist.");
                    return;
                }

                DBPath[] dbPaths = s.getSubscribedTableDBPaths();
                SubscribedTable t = null;

                // A journal is used only when neither part is the two-character string of double
                // quotes. Otherwise jrn stays null and is passed as null to setReplicationMethod.
                // The two parts are joined with a dot, so path LIB and name JRN give LIB.JRN.
                if (!jrnPath.equals("\"\"") && !jrnName.equals("\"\"")) {
                    jrn = p.createJrnPath(jrnPath+"."+jrnName);
                }

                // Path matching is exact on the full name. The first matching path decides, and a
                // missing table under it fails without looking at later paths.
                for (int i = 0; i < dbPaths.length; i++) {
                    if (dbPaths[i].getFullName().equals(path)) {
                        t = s.getSubscribedTable(dbPaths[i], table);
                        if (t != null) {
                            t.setReplicationMethod(repType, jrn, (byte) 0);
                            opSuccess(parameters, null);
                            return;
                        } else {
                            opFailed(parameters, "Table '"+table+"' does not exist.");
                            return;
                        }
                    }
                }

                // Builds the list shown in the error, with each name followed by a comma; two
                // paths A and B give [A,B,].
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
