package com.galtetix.ea.online;

import java.util.Properties;

/**
 * An action run for a command with its named parameters.
 */
public interface OnlineAction
{
	public void execute(Properties parameters, OnlineContext context) throws OnlineException;
}
