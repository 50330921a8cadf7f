/*
 * Reports what one subscription, or every subscription of a publisher agent, is currently doing.
 * Only the agent parameter is required, and leaving out the subscription parameter selects all
 * subscriptions. Results go into a Properties map keyed by subscription name, and that map is
 * passed to opSuccess. Each value is either text decoded from the first byte of the live activity
 * status or a fixed "not supported" note. Any ApiException ends the whole operation as a failure,
 * so no partly filled map is returned.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.publisher.Subscription;

import java.util.Properties;

class OpGetSubscriptionActivity extends AbstractOperation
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
      // A null subscription name requests all subscriptions, and each name from
      // getSubscriptionNames is looked up and decoded the same way as in the single case below.
      if (subName == null)
      {  // get activity for all subs.

        String[] sn = publisher.getSubscriptionNames();
        for (int i=0; i < sn.length; i++)
        {
          Subscription subscription = publisher.getSubscription(sn[i]);
          // getLiveActivityStatus is called only when live status is supported, and only the first
          // byte of its result is used here.
          if( subscription.isLiveStatusSupported() ) {
            byte as[] = subscription.getLiveActivityStatus();
            pResult.put(subscription.getName(),  getActivityString(as[0])   );
          }
          else
          {
            pResult.put(subscription.getName(), "<Retrieving live activity is not supported>");
          }
        }
        opSuccess(parameters, pResult);
        return;
      }
      else
      {  //get activity for particular subscription
        Subscription subscription = publisher.getSubscription(subName);
        // Only the single-subscription branch checks for a missing subscription, and its message
        // names both the subscription and the agent.
        if (subscription == null) {
          opFailed(parameters, "Subscription '" + subName + "' does not exist in agent '" + agentName + "'");
          return;
        }

        if( subscription.isLiveStatusSupported() ) {
          byte as[] = subscription.getLiveActivityStatus();
          pResult.put(subscription.getName(),  getActivityString(as[0])   );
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
   * Activity codes 1 to 5 map to text, and any other byte, including 0 or a negative value, yields
   * "Unknown"; for example, code 4 gives "Mirror".
   */
  private String getActivityString(byte actCode)
  {
    switch (actCode)
    {
      case 1:
        return "Stopped";
      case 2:
        return "Describe";
      case 3:
        return "Refresh";
      case 4:
        return "Mirror";
      case 5:
        return "Net Change";
    }
    return "Unknown";
  }
}
