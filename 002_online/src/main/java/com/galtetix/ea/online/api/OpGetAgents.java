/*
 * Lists every publisher and subscriber name known to an open data source as one string array,
 * publishers first, with each name tagged by its role. If both lists are empty, the result is a
 * single placeholder entry instead of an empty array.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.subscriber.Subscriber;

import java.util.Properties;

class OpGetAgents extends AbstractOperation
{
  protected void _execute(DataSource dataSource, Properties parameters)
  {
    // check if connected
    if (!dataSource.isOpen() )
    {
      opFailed(parameters, "No connection to access server");
      return;
    }

    // create a name array
    String agentNames[] = null;

    Publisher publishers[] = dataSource.getPublishers();
    Subscriber subscribers[] = dataSource.getSubscribers();

    // The array is sized to the sum of both counts, so pos ends at the total; for example, 2
    // publishers and 1 subscriber fill indexes 0 to 2.
    agentNames = new String[publishers.length + subscribers.length];

    int pos = 0;
    for (int i = 0; i < publishers.length; i++)
    {
      agentNames[pos++] = publishers[i].getName() + " (Publisher)";
    }
    for (int i = 0; i < subscribers.length; i++)
    {
      agentNames[pos++] = subscribers[i].getName() + " (Subscriber)";
    }

    if (pos == 0)
    {
      agentNames = new String[] { "<No Agents>"};
    }

    //return success
    opSuccess(parameters, agentNames);
  }
}
