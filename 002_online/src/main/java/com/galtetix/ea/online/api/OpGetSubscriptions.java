/*
 * Returns the subscription names of a publisher agent. The agent parameter is required, the data
 * source must be open, and the publisher must be found and connected. Each check reports through
 * opFailed and stops at the first failure. The names array from the publisher is passed to
 * opSuccess as it is returned, and an ApiException is reported as a failure with its text.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;

import java.util.Properties;

class OpGetSubscriptions extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    if( agentName == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "'");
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
      opSuccess(parameters, publisher.getSubscriptionNames() );
      return;
    }
    catch (ApiException ex)
    {
        opFailed(parameters, ex.toString());
    return;
    }
  }
}
