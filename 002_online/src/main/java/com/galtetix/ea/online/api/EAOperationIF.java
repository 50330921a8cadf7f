package com.galtetix.ea.online.api;

/**
 * The API operations of the online console. Each operation takes its named parameters and
 * leaves its result in them: "returnCode" (SUCCESS or FAILED), "returnErr" on failure and
 * "returnValue" when a success has a value.
 */
public interface EAOperationIF
{
	public static final String SUCCESS = "0";

	public static final String FAILED = "1";
}
