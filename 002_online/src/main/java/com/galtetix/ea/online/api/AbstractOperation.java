package com.galtetix.ea.online.api;

import com.galtetix.ea.api.DataSource;

import java.util.Properties;

/**
 * Base of the operations: runs _execute and offers the ways to report its result.
 */
abstract class AbstractOperation implements Operation
{
	public void execute(DataSource ds, Properties params)
	{
		_execute(ds, params);
	}

	protected abstract void _execute(DataSource ds, Properties params);

	/**
	 * Report success with a value, or without one when value is null.
	 */
	protected void opSuccess(Properties params, Object value)
	{
		params.put("returnCode", EAOperationIF.SUCCESS);
		params.remove("returnErr");
		if (value == null)
		{
			params.remove("returnValue");
		}
		else
		{
			params.put("returnValue", value);
		}
	}

	protected void opFailed(Properties params, String error)
	{
		params.put("returnCode", EAOperationIF.FAILED);
		params.put("returnErr", error);
		params.remove("returnValue");
	}
}
