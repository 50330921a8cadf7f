package com.galtetix.ea.online;

import com.galtetix.ea.online.api.EAOperationIF;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Execute an online action by invoking an EAAs api.
 */
public class ActionApi extends AbstractOnlineAction
{

	// Reference to the EAAs API object
	EAOperationIF eaOperation;

	// Method to be called to invoke EAAs api
	Method method;

	// parameter template
	Object[] param_template = new Object[1];

	public ActionApi(EAOperationIF eaOp, String methodName) throws Exception
	{
		eaOperation = eaOp;
		method = eaOp.getClass().getMethod(methodName, new Class[]{Properties.class});
	}

	/**
	 * @see com.galtetix.ea.online.AbstractOnlineAction#_execute(Properties, OnlineContext)
	 */
	protected void _execute(Properties parameters, OnlineContext context) throws ExecutionException
	{
		try
		{
			param_template[0] = parameters;
			method.invoke(eaOperation, param_template);
		}
		catch (InvocationTargetException e)
		{
			// Execution error.
			throw new ExecutionException("Internal error: " + e.getTargetException());
		}
		catch (Exception e)
		{
			// Internal error.
			throw new ExecutionException("Internal error: " + e);
		}
	}

}
