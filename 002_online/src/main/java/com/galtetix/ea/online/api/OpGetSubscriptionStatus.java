/*
 * Reports the live state of one subscription, or of all subscriptions of a publisher agent when no
 * subscription parameter is given. The agent parameter is required, the data source must be open,
 * and the publisher must exist and be connected. The result is a Properties map from subscription
 * name to text, which is passed to opSuccess. The text combines the first two bytes of the live
 * activity status: the second byte selects the state, and the first byte only separates stopped
 * from stopping. An ApiException at any point reports a failure, and the partly filled map is
 * discarded.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

class OpGetSubscriptionStatus extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    String agentName = (String)parameters.get("agent");
    String subName = (String)parameters.get("subscription");
    Properties pResult = new Properties();

    if( agentName == null )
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
      if (subName == null)
      {  // get status for all subs.

        String[] sn = publisher.getSubscriptionNames();
        for (int i=0; i < sn.length; i++)
        {
          Subscription subscription = publisher.getSubscription(sn[i]);
          // Only subscriptions that support live status are queried, and the returned array must
          // hold at least two bytes because both as[0] and as[1] are read.
          if( subscription.isLiveStatusSupported() ) {
            byte as[] = subscription.getLiveActivityStatus();
            pResult.put(subscription.getName(),  getStatusString(as[0], as[1])   );
          }
          else
          {
            pResult.put(subscription.getName(), "<Retrieving live status is not supported>");
          }
        }
        opSuccess(parameters, pResult);
        return;
      }
      else
      {  //get status for particular subscription
        Subscription subscription = publisher.getSubscription(subName);
        if (subscription == null) {
          opFailed(parameters, "Subscription '" + subName + "' does not exist in agent '" + agentName + "'");
          return;
        }

        if( subscription.isLiveStatusSupported() ) {
          byte as[] = subscription.getLiveActivityStatus();
          pResult.put(subscription.getName(),  getStatusString(as[0], as[1])   );
        }
        else
        {
          pResult.put(subscription.getName(), "<Retrieving live activity is not supported>");
        }
        opSuccess(parameters, pResult);
        return;

      }
    }
    catch (ApiException ex)
    {
      opFailed(parameters, ex.toString());
    return;
    }
  }

  /**
   * The switch is on statusCode, and actCode matters only for status 1, where activity 1 means
   * "Stopped" and any other activity means "Stopping". For example, bytes {1,1} give "Stopped",
   * {4,1} give "Stopping" and {4,3} give "Running". Status codes outside 1 to 11 give "Unknown".
   */
  private String getStatusString(byte actCode, byte statusCode)
  {
    switch (statusCode)
    {
      case 2:
        return "Waiting for target update";
      case 5:
        return "Waiting for new changes";
      case 3:
        return "Running";
      case 4:
        return "Starting";
      case 6:
        return "Starting auto-recovery cycle";
      case 9:
        return "Waiting for DataStage job to connect";
      case 7:
        return "Starting DataStage job";
      case 8:
        return "Waiting for DataStage job to be started";
      case 10:
        return "Waiting for DataStage job to complete or ending";
      case 11:
        return "Failed";
      case 1:
        if (actCode == 1)
          return "Stopped";
        else
          return "Stopping";
    }
    return "Unknown";
  }
}
