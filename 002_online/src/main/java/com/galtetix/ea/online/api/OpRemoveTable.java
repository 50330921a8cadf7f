/*
 * Removes a table from the catalog of a publisher agent and lets the caller choose whether its
 * journaling ends. The agent, path and table parameters are required. endJournaling is optional
 * and is only echoed in the missing-parameter message. The table is found in the catalog by path
 * and name and passed to removeTable together with the journaling flag. A table not in the
 * catalog, or an ApiException, is reported as a failure.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Catalog;
import com.galtetix.ea.api.publisher.PublishableTable;
import com.galtetix.ea.api.publisher.Publisher;

import java.util.Properties;

class OpRemoveTable extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String path = (String)parameters.get("path");
    String table = (String)parameters.get("table");
    String endJournal = (String)parameters.get("endJournaling");

    if( agentName == null || path == null || table == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "' path = '" + path + "' table = '" + table + "' endJournaling = '" + endJournal + "'");
      return;
    }

    if( !dataSource.isOpen() )
    {
      opFailed(parameters, "No connection to access server");
      return;
    }
    Publisher publisher = dataSource.getPublisher(agentName);
    if( publisher == null )
    {
      opFailed(parameters, "Cannot find publisher '" + agentName + "'");
      return;
    }
    if( !publisher.isConnected() )
    {
      opFailed(parameters, "Publisher '" + agentName + "' is not connected.");
      return;
    }
    try
    {
      Catalog catalog = publisher.getCatalog();
      PublishableTable pt = catalog.getPublishableTable(path, table);

      if (pt != null)
      {
        // journaling ends unless explicitly disabled with "n"
        boolean bEndJrn = endJournal == null || !endJournal.equals("n");
        // The match is exact and case-sensitive, so only "n" keeps journaling, while "N", "no" or
        // an empty string all end it.
        catalog.removeTable(pt, bEndJrn);

        opSuccess(parameters, null);
      }
      else
        opFailed(parameters, "Table '" + path + "." + table + "' does not exist in the catalog");
    }
    catch (ApiException ex)
    {
      opFailed(parameters, ex.toString());
      return;
    }
  }
}
