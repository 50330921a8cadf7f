/*
 * Re-adds a table to the catalog of a publisher agent. The agent, path and table parameters are
 * all required, and the publisher must exist and be connected on an open data source. The table is
 * looked up in the publisher's catalog by path and name. If it is found, it is passed to the
 * catalog's reAddTable and success is reported with no result; otherwise the failure message names
 * the table as path.table.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Catalog;
import com.galtetix.ea.api.publisher.PublishableTable;
import com.galtetix.ea.api.publisher.Publisher;

import java.util.Properties;

class OpReaddTable extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String path = (String)parameters.get("path");
    String table = (String)parameters.get("table");

    if( agentName == null || path == null || table == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "' path = '" + path + "' table = '" + table + "'");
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
      PublishableTable pTable = catalog.getPublishableTable(path, table);

      // A null lookup result is the only cause of the "does not exist" failure, while an
      // ApiException from getCatalog, the lookup or the re-add is reported with its own text.
      if (pTable != null)
      {
        catalog.reAddTable(pTable);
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
