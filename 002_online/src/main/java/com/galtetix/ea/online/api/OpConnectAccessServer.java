/*
 * Connects the data source to the access server using a DefaultContext that holds user, password,
 * hostname and port. Any exception, including a non-numeric port, is reported through opFailed.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.Context;
import com.galtetix.ea.api.DataSource;
import com.galtetix.ea.api.DefaultContext;

import java.util.Properties;

class OpConnectAccessServer extends AbstractOperation {

	protected void _execute(DataSource dataSource, Properties parameters) {
		String user = (String)parameters.get("user");
		String pwd = (String)parameters.get("password");
		String host = (String)parameters.get("host");
		String portStr = (String)parameters.get("port");
		try {
			
			if(user == null || pwd == null || host == null || portStr == null) {
				// The password itself never appears in the message, only "***" or null.
				opFailed(parameters, "Some parameters are missing: user = '"+user
						+"' password = '"+(pwd == null ? null : "***")
						+"' host = '"+host
						+"' port = '"+portStr+"'");
				return;
			}
			
			// A password given as two double-quote characters means an empty password.
			if(pwd.equals("\"\"")) {
				pwd = "";
			} 
			
			Context context = new DefaultContext();
			context.setString("user", user);
			context.setString("password", pwd);
			context.setString("hostname", host);
			context.setInt("port", Integer.parseInt(portStr));
			dataSource.connect(context);
			opSuccess(parameters, null);
		} catch(Exception e) {
			opFailed(parameters, e.toString());
		}
	}	
}
