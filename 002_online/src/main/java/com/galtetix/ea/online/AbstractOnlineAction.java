package com.galtetix.ea.online;

import com.galtetix.ea.online.api.EAOperationIF;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Base class used to implement online action class.
 */
public abstract class AbstractOnlineAction implements OnlineAction
{

	/**
	 * @see com.galtetix.ea.online.OnlineAction#execute(Properties, OnlineContext)
	 */
	public void execute(Properties parameters, OnlineContext context) throws OnlineException
	{
		PrintStream	outStream = new PrintStream(context.getOutputStream());
		_execute(parameters, context);

		// Collect and write the result to output stream.
		if (!EAOperationIF.SUCCESS.equals(parameters.get("returnCode")))
		{
			// Error
			outStream.println("");
			outStream.println(parameters.get("returnErr"));
			if((context.getContextParameter("errHandle") != null) &&
				(context.getContextParameter("errHandle").equals("1")))
					throw new ExecutionException("Execution stop.");
		}
		else
		{
			// Success
			Object retObject = parameters.get("returnValue");
			if (retObject != null)
			{
				outStream.println("");
				if (retObject instanceof String[])
				{
					// Result is a string array
					// Output is 1 string per line.
					String[] retStr = (String[]) retObject;
					for (int i=0; i<retStr.length; i++)
					{
						outStream.println(retStr[i]);
					}
				}
				else if (retObject instanceof Properties)
				{
					// Result is a property list.
					// Output is 1 Key-Value pair per line.
					Properties retProp = (Properties) retObject;
					Enumeration keys = retProp.keys();
					while (keys.hasMoreElements())
					{
						Object key = keys.nextElement();
						outStream.println(key + " " + retProp.get(key));
					}
				}
				else
				{
					outStream.println(retObject);
				}
			}
		}
		outStream.println("");
	}

	/**
	 * Execute the online action.
	 */
	protected abstract void _execute(Properties parameters, OnlineContext context) throws ExecutionException;

}
