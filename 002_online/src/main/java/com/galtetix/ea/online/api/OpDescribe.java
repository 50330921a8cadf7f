/*
 * Triggers a describe on one subscription of a publisher agent. _execute requires the agent and
 * subscription parameters. It then checks in turn that the data source is open, the publisher
 * exists and is connected, and the subscription exists, and it reports the first failed check
 * through opFailed and returns. When all checks pass it calls describe and reports opSuccess with
 * no result, while an ApiException from the lookup or from describe is reported as a failure with
 * its text.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

class OpDescribe extends AbstractOperation
{
  /**
   * Describes the subscription.
   */
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String subName = (String)parameters.get("subscription");

    if( agentName == null || subName == null )
    {
      opFailed(parameters, "Some parameters are missing: agent = '" + agentName + "' subscription = '" + subName + "'");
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
       
      subscription.describe();
      opSuccess(parameters, null);
      return;
    }
    catch (ApiException ex)
    {
      opFailed(parameters, ex.toString());
      return;
    }
  }
}
