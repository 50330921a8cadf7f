/*
 * Answers the help command by leaving its result in the parameters for the base class's execute to
 * print. With no topic it builds a String[] of every command name, sorted, after one hint line;
 * with a known topic it gives that command's syntax and description; otherwise it gives a
 * not-valid message.
 */
package com.galtetix.ea.online;

import com.galtetix.ea.online.api.EAOperationIF;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Online action that shows help on the available commands.
 */
public class ActionHelp extends AbstractOnlineAction
{

	/**
	 * @see com.galtetix.ea.online.AbstractOnlineAction#_execute(Properties, OnlineContext)
	 */
	protected void _execute(Properties parameters, OnlineContext context) throws ExecutionException
	{
		PrintStream outStream = new PrintStream(context.getOutputStream());
		Object result = null;
		CommandDefinition definition = context.getCommandDefinition();
		String topic = (String)parameters.get("topic");
		if (topic == null)
		{
			// TreeSet keeps the names in natural string order and drops any duplicates.
			TreeSet ts = new TreeSet();
			// Retrieve and sort all commands from the definition.
			for (Enumeration myEnum = definition.getCommandNames(); myEnum.hasMoreElements();)
			{
				ts.add(myEnum.nextElement());
			}
			// Generate array from the treeset
			String[] names = new String[ts.size() + 1];
			// Slot 0 holds the hint, so the array is one longer than the set; commands {b, a} give
			// [hint, a, b].
			names[0] = "For more information on a specific command, type help(command-name)";
			Iterator iterator = ts.iterator();
			for (int i=1 ; iterator.hasNext(); i++)
			{
				names[i] = (String)iterator.next();
			}
			result = names;
		}
		else if (definition.isCommand(topic))
		{
			result = "The syntax of this command is:" + "\n\n" + definition.getSyntax(topic).toString() + "\n\n" + definition.getCommandDecription(topic);
		}
		else
		{
			result = "'" + topic + "' " + "is not a valid command.";
		}
		// SUCCESS plus removing any earlier returnErr makes the base class take its success branch
		// and print returnValue.
		parameters.put("returnCode", EAOperationIF.SUCCESS);
		parameters.remove("returnErr");
		parameters.put("returnValue", result);

		return;
	}
}
