/*
 * Reports the replication status of one subscribed table as a short text, and all four parameters
 * are required. After the checks on the data source and publisher, the subscription is looked up.
 * The path parameter is then matched exactly against the full names of the subscription's
 * subscribed-table DB paths. The table under the first matching path is asked for its replication
 * status, which getStatusText turns into words. When no path matches, the failure message lists
 * every known path so the caller can correct the request.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.SubscribedTable;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

class OpGetTableStatus extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String subName = (String)parameters.get("subscription");
    String path = (String)parameters.get("path");
    String table = (String)parameters.get("table");

    if( agentName == null || subName == null || path == null || table == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "' subscription = '" + subName + "' path = '" + path + "' table = '" + table + "'");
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
      Subscription subscription = publisher.getSubscription(subName);
      if( subscription == null ) {
        opFailed(parameters, "Subscription '" + subName + "' does not exist.");
        return;
      }

      // find the subscription table
      DBPath[] subscribedPaths = subscription.getSubscribedTableDBPaths();
      for (int i = 0; i < subscribedPaths.length; i++)
      {
        // Both outcomes under a matching path return, so later paths with the same full name are
        // never examined.
        if (subscribedPaths[i].getFullName().equals(path))
        {
          // get the table
          SubscribedTable subscribedTable = subscription.getSubscribedTable(subscribedPaths[i], table);
          if (subscribedTable != null)
          {
            // get the table status
            int statusByte =subscribedTable.getReplicationStatus()  ;

          // return the text string equivalent of status
            String statusString = getStatusText(statusByte);
            opSuccess(parameters, statusString);
            return;
          }
          else
          {
            opFailed(parameters, "Table '" + table + "' does not exist.");
            return;
          }
        }
      }

      // This is reached only if no path matched, and each name is followed by a comma, as in
      // "Known paths: [A,B,]".
      StringBuffer buff = new StringBuffer();
      for (int i = 0; i < subscribedPaths.length; i++ )
      {
        buff.append(subscribedPaths[i].getFullName()).append(",");
      }
      opFailed(parameters, "Path '" + path + "' does not exist. Known paths: [" + buff.toString() + "]" );

    }
    catch (ApiException ex)
    {
        opFailed(parameters, ex.toString());
    return;
    }
  }

  /**
   * Codes 2 and 3 both give "active", and any value outside 0 to 6, such as -1 or 7, falls to
   * "unknown", so the result is never null.
   */
  private String getStatusText(int status)
  {
    String text = null;
    switch (status)
    {
    case 0:
      text="idle";
      break;
    case 1:
      text="refresh";
      break;
    case 2:
    case 3:
      text="active";
      break;
    case 4:
      text="active ignore";
      break;
    case 5:
      text="at member level";
      break;
    case 6:
      text="no member exists";
      break;
    default:
      text="unknown";
      break;
    }
    return text;
  }
}
