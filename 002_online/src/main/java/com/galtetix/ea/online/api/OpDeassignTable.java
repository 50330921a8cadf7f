/*
 * Deassigns one published table from a publication of a subscriber agent. _execute reads four
 * string parameters and then checks them, the data source and the subscriber in that order. On the
 * first failed check it reports through opFailed and returns at once, so each call reports only
 * one outcome. It then looks up the publication by ID and matches srcPath against the full names
 * of the publication's DB paths. It fetches the table under the first matching path and calls
 * deassign on it, and any ApiException from these calls is reported as a failure with the
 * exception text.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.subscriber.Publication;
import com.galtetix.ea.api.subscriber.PublishedTable;
import com.galtetix.ea.api.subscriber.Subscriber;

import java.util.Properties;

class OpDeassignTable extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String publisherID = (String)parameters.get("publisherID");
    String srcPath = (String)parameters.get("srcPath");
    String srcTable = (String)parameters.get("srcTable");

    // All four parameters are required, and the message echoes every value, so a missing one shows
    // as null between the quotes.
    if( agentName == null || publisherID == null || srcPath == null || srcTable == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "' publisherID = '" + publisherID + "' srcPath = '" + srcPath + "' srcTable = '" + srcTable + "'");
      return;
    }
    if( !dataSource.isOpen() )
    {
      opFailed(parameters, "No connection to access server");
      return;
    }
    Subscriber subscriber = dataSource.getSubscriber(agentName);
    if( subscriber == null )
    {
      opFailed(parameters, "Cannot find subscriber '" + agentName + "'");
      return;
    }
    if( !subscriber.isConnected() )
    {
      opFailed(parameters, "Subscriber '" + agentName + "' is not connected.");
      return;
    }

    try
    {
      Publication publication = subscriber.getPublication(publisherID);
      if( publication == null ) {
        opFailed(parameters, "Publication '" + publisherID + "' does not exist.");
        return;
      }

      // get dbpaths for this publication
      String dbpathName = srcPath;
      DBPath[] srcPaths = publication.getDBPaths();
      for (int i = 0; i < srcPaths.length; i++)
      {
        // The comparison with the path's full name is exact and case-sensitive, and only the first
        // match is used because both branches below return.
        if (srcPaths[i].getFullName().equals(dbpathName))
        {
          // get the table
          PublishedTable pt = publication.getPublishedTable(srcPaths[i], srcTable);
          if (pt != null)
          {
            //deassign the table
            pt.deassign();

            //return success
            opSuccess(parameters, null);
            return;
          }
          else
          {
            opFailed(parameters, "Table '" + srcTable + "' does not exist.");
            return;
          }
        }
      }

      // report that dbpathName does not exist
      StringBuffer buff = new StringBuffer();
      // This is reached only when no path matched; each known name is followed by a comma, so
      // paths A and B give "Known paths: [A,B,]".
      for (int i = 0; i < srcPaths.length; i++ )
      {
        buff.append(srcPaths[i].getFullName()).append(",");
      }
      opFailed(parameters, "Path '" + dbpathName + "' does not exist. Known paths: [" + buff.toString() + "]" );
      return;
    }
    catch (ApiException ex)
    {
        opFailed(parameters, ex.toString());
    return;
    }
  }
}
