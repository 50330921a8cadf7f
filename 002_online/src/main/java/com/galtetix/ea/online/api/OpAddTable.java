/*
 * Checks that agent, path and table are all given, that the data source is open, and that the
 * named publisher exists and is connected. The first failure is reported through opFailed and ends
 * the call. Only after all checks pass does it resolve the path and table and add the table to the
 * catalog.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Catalog;
import com.galtetix.ea.api.publisher.Publisher;

import java.util.Properties;

/**
 * The online command "add table" looks up the DBPath and the table on the 
 * publisher and adds the table to the publisher's catalog. 
 */
class OpAddTable extends AbstractOperation {

	protected void _execute(DataSource dataSource, Properties parameters) {
		String agentName = (String)parameters.get("agent");
		String path = (String)parameters.get("path");
		String table = (String)parameters.get("table");
		
		if(agentName == null || path == null || table == null) {
			opFailed(parameters, "Some parameters are missing: agent = '"+agentName
					+"' path = '"+path
					+"' table = '"+table
					+"'");
			return;
		}

		if(!dataSource.isOpen()) {
			opFailed(parameters, "No connection to access server");
			return;
		}
		
		Publisher publisher = dataSource.getPublisher(agentName);
		
		if(publisher == null) {
			opFailed(parameters, "Cannot find publisher '"+agentName+"'");		
			return;
		} 
		
		if(!publisher.isConnected()) {
			opFailed(parameters, "Publisher '"+agentName+"' is not connected.");		
			return;
		}

		// An ApiException from fetching the catalog, resolving the path or table, or the add
		// itself is reported with its text; opSuccess runs only when all four steps complete.
		try {
			Catalog catalog = publisher.getCatalog();
			DBPath userPath  = publisher.getDBPath(path);
			DBTable dbTable = publisher.getTable(userPath, table);
			catalog.addTable(dbTable);
			opSuccess(parameters, null);
			
		} catch(ApiException e) {
			opFailed(parameters, e.toString());
		}
	}
}
