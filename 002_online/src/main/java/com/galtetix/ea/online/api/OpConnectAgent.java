/*
 * Connects the named replication agent, which may be a publisher, a subscriber or both under the
 * same name. It fails if the data source is closed, if neither role exists, or if either existing
 * role is already connected.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.subscriber.Subscriber;

import java.util.Properties;

class OpConnectAgent  extends AbstractOperation {

	protected void _execute(DataSource dataSource, Properties parameters) {
		String agentName = (String)parameters.get("agent");
		
		// With no agent name, this reports failure and returns.
		if(agentName == null) {
			opFailed(parameters, "No agent specified");
			return;
		}

		if(!dataSource.isOpen()) {
			opFailed(parameters, "No connection to access server");
			return;
		}
		Publisher publisher = dataSource.getPublisher(agentName);
		Subscriber subscriber = dataSource.getSubscriber(agentName);
		
		if(publisher == null && subscriber == null) {
			opFailed(parameters, "Cannot find replication agent '"+agentName+"'");		
			return;
		} 
		
		if((publisher != null && publisher.isConnected()) || 
			(subscriber != null && subscriber.isConnected())) {
			opFailed(parameters, "Agent '"+agentName+"' is currently connected.");		
			return;
		}
		
		// The publisher connects before the subscriber; if the publisher's connect throws, the
		// subscriber is not attempted and the failure is reported.
		try {
			if(publisher != null) publisher.connect();
			if(subscriber != null) subscriber.connect();
			opSuccess(parameters, null);
		} catch(ApiException e) {
			opFailed(parameters, e.toString());
		}
	}
}
