/*
 * Lists the full names of the tables subscribed in one subscription of a publisher agent. The
 * agent and subscription parameters are required. The optional path parameter narrows the listing
 * to a single DB path resolved through the publisher. When the path is absent or empty, every DB
 * path holding subscribed tables in the subscription is used. Names are collected path by path
 * into a Vector, in the order the paths and tables are returned, and are then copied into a String
 * array for opSuccess.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.SubscribedTable;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;
import java.util.Vector;

class OpGetSubscriptionTables extends AbstractOperation
{
  /**
   * Gets the subscribed tables in a subscription
   */
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String subName = (String)parameters.get("subscription");
    String owner = (String)parameters.get("path");

    if( agentName == null || subName == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "' subscription = '" + subName + "'");
      return;
    }
    // owner can be null

    if( owner == null ) owner = "";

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
      Subscription subscription = publisher.getSubscription(subName);
      if( subscription == null ) {
        opFailed(parameters, "Subscription '" + subName + "' does not exist.");
        return;
      }

      DBPath[] dbPaths = null;
      Vector vc = new Vector();

      // get dbpaths for this subscription, or only the given path
      if( owner.equals("") )
        dbPaths = subscription.getSubscribedTableDBPaths();
      else
        dbPaths = new DBPath[] { publisher.getDBPath(owner)  };

      for (int i = 0; i < dbPaths.length; i++)
      {
        SubscribedTable tables[] = subscription.getSubscribedTables(dbPaths[i]);
        for (int j=0; j < tables.length; j++)
        {
          vc.addElement( tables[j].getFullName() );
        }
      }

      // An empty Vector yields a zero-length array, so a subscription with no tables still reports
      // success.
      String tableNames[] = new String[vc.size()];
      vc.copyInto(tableNames);

      opSuccess(parameters, tableNames);
      return;

    }
    catch (ApiException ex)
    {
        opFailed(parameters, ex.toString());
    return;
    }
  }
}
