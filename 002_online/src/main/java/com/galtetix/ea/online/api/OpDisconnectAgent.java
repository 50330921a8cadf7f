/*
 * Disconnects every replication agent that has the given name, whether publisher or subscriber.
 * Both lookups use the same name, and the operation fails only if neither agent exists.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.subscriber.Subscriber;

import java.util.Properties;

class OpDisconnectAgent extends AbstractOperation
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
    Subscriber subscriber = dataSource.getSubscriber(agentName);
    if( publisher == null && subscriber == null )
    {
      opFailed(parameters, "Cannot find replication agent '" + agentName + "'");
      return;
    }

    // Each agent found is disconnected only while connected, so repeating the call on an already
    // disconnected agent still reports success.
    if( publisher != null)
    {
      if( publisher.isConnected() )
      {
        publisher.disconnect();
      }
    }

    if( subscriber != null)
    {
      if( subscriber.isConnected() )
      {
        subscriber.disconnect();
      }
    }

    opSuccess(parameters, null);
  }
}
