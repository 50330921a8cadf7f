/*
 * Assigns a table from a subscriber's publication to a target table, optionally with an index. It
 * requires twelve parameters, with noIndex optional but limited to "y" or "n". It parses indexMode
 * as an integer and turns "*null" into an empty string for the target database, member, index
 * library and index name. It then checks the data source and subscriber and finds the published
 * table by matching the source path against the publication's paths. Assignment goes through the
 * index API when supported, or else through the assign overload chosen by member and index values.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.NeedUserResponseException;
import com.galtetix.ea.api.subscriber.Publication;
import com.galtetix.ea.api.subscriber.PublishedTable;
import com.galtetix.ea.api.subscriber.Subscriber;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

class OpAssignTable extends AbstractOperation {
	protected void _execute(DataSource dataSource, Properties parameters) {
		String agentName = (String)parameters.get("agent");
		String publisherID = (String)parameters.get("publisherID");
		String srcPath = (String)parameters.get("srcPath");
		String srcTable = (String)parameters.get("srcTable");
		String tgtDB = (String)parameters.get("tgtDB");
		String tgtUser = (String)parameters.get("tgtUser");
		String tgtTable = (String)parameters.get("tgtTable");
		String tgtMember = (String)parameters.get("tgtMember");
		String indexLibrary = (String)parameters.get("indexLibrary");
		String indexName = (String)parameters.get("indexName");
		String noIndexFlag = (String)parameters.get("noIndex");
		String indexMode = (String)parameters.get("indexMode");
		String indexColumns = (String)parameters.get("indexColumns");
		
		if( agentName == null || publisherID == null  || srcPath == null 
			|| srcTable == null || tgtDB == null || tgtUser == null 
			|| tgtTable == null || tgtMember == null || indexLibrary == null 
			|| indexName == null || indexMode == null || indexColumns == null) {
			opFailed(parameters, 
				"Some parameters are missing: agent = '"+agentName
				+"' publisherID = '"+publisherID
				+"' srcPath = '"+srcPath
				+"' srcTable = '"+srcTable
              	+"' tgtDB = '"+tgtDB
				+"' tgtUser = '"+tgtUser
				+"' tgtTable = '"+tgtTable
				+"' tgtMember = '"+tgtMember
				+"' indexLibrary = '"+indexLibrary
				+"' indexName = '"+indexName+"'"				
				+"' noIndex = '"+noIndexFlag 
				+"' indexMode = '"+indexMode 
				+"' indexColumns = '"+indexColumns +"'" 
			);
			return;
		} 
		
		// An absent noIndex passes this check; only a present value other than "y" or "n" fails.
		if(noIndexFlag != null && !noIndexFlag.equals("y") && !noIndexFlag.equals("n")) {
			opFailed(parameters, "Invalid value for noIndex parameter. '"+noIndexFlag+"'");
			return;
		}

		/**
		 * Parse index mode
		 */
		int tableIndexMode = 0; 
		try {
			// "2" gives 2, while "two" fails here before any connection is checked.
			tableIndexMode = Integer.parseInt(indexMode);
		} catch(NumberFormatException ex) {
			opFailed(parameters, "Not numeric indexMode parameter. '"+indexMode+"'");
			return;
		}
		
		// "*null" means an empty value; for example, tgtMember "*null" leads to the three-argument
		// assign below.
		if(tgtDB.equals("*null")) {
			tgtDB = "";
		}

		if(tgtMember.equals("*null")) {
			tgtMember = "";
		}

		if(indexLibrary.equals("*null")) {
			indexLibrary = "";
		}		

		if(indexName.equals("*null")) {
			indexName = "";
		}		
		
		if(!dataSource.isOpen()) {
			opFailed(parameters, "No connection to access server");
			return;
		}

		Subscriber subscriber = dataSource.getSubscriber(agentName);
		
		if(subscriber == null) {
			opFailed(parameters, "Cannot find subscriber '"+agentName+"'");		
			return;
		} 
		
		if(!subscriber.isConnected()) {
			opFailed(parameters, "subscriber '"+agentName+"' is not connected.");		
			return;
		}

		Publication publication = null;
		PublishedTable pubTable = null;
		try {
			publication = subscriber.getPublication(publisherID);
			
			if(publication != null) {
				// Find the published table by source path and table
				DBPath[] paths = publication.getDBPaths();
				// Paths are compared by full name and the first match is used; if none matches,
				// pubTable stays null and the table is reported missing.
				for(int i=0; i<paths.length; i++) {
					if(srcPath.equals(paths[i].getFullName())) {
						pubTable = publication.getPublishedTable(paths[i], srcTable);
						break;
					}
				}
				
				if(pubTable != null) {
					if(subscriber.isAssignedTableIndexSupported()) {
						/**
						 * Use the assigned table index API. 
						 */
						pubTable.assign(tgtTable, tgtUser, tgtDB);
						// indexColumns "C1,C2" becomes the list [C1, C2]; StringTokenizer skips
						// empty pieces between commas.
						StringTokenizer tokenizer = new StringTokenizer(indexColumns, ",");
						ArrayList list = new ArrayList();
						while(tokenizer.hasMoreTokens()) {
							list.add(tokenizer.nextToken());
						}
						pubTable.getTableAssignment().setAssignedTableIndex(
							tableIndexMode, indexLibrary, indexName, list);
					} else { 
						if(tgtMember.equals("")) {
							pubTable.assign(tgtTable, tgtUser, tgtDB);
						} else{
							// With a member but no index library or name, the overload taking null
							// is used; otherwise library and name are passed.
							if(indexLibrary.equals("") && indexName.equals("")){
								pubTable.assign(tgtTable, tgtUser, tgtMember, null);
							} else {
								pubTable.assign(tgtTable, tgtUser, tgtMember, indexLibrary, indexName);
							}
						}
					}
					opSuccess(parameters, null);
				} else {
					opFailed(parameters, "Cannot find table '"+srcTable+"' in the publication '"+publisherID+"'");
				}
			} else {
				opFailed(parameters, "Publication '"+publisherID+"' does not exist.");
			}
			
		} catch(ApiException e) {
			// A NeedUserResponseException counts as success when noIndex is "y". Otherwise the
			// assignment is undone with deassign, any error from that is ignored, and the original
			// exception is reported.
			if(e instanceof NeedUserResponseException) {
				if("y".equals(noIndexFlag)) {
					opSuccess(parameters, null);
					return;
				}
				try {
					pubTable.deassign();
				} catch(ApiException e1) {}
			}
			opFailed(parameters, e.toString());
		}
	}
}
