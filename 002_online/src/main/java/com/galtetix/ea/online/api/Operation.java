package com.galtetix.ea.online.api;

import com.galtetix.ea.api.DataSource;

import java.util.Properties;

/**
 * All online API operations must implement this interface
 *
 */
interface Operation {

    /** Generic method executed by the handler.
     * @param ds        The data source
     * @param params    The operation parameters
     */
    void execute(DataSource ds, Properties params);
}
