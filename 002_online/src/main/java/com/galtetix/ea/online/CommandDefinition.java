/*
 * Keeps the console's command table and builds, for each definition object, one action per
 * command. The constructor walks the table once and fills two maps: name to row, used for syntax
 * and help text, and name to action, used when a statement runs. Every API action of one
 * definition shares a single EAOperation, so a connection made by one command is seen by the next.
 * Lookups by name assume the name is a command, so check it with isCommand first.
 */
package com.galtetix.ea.online;

import com.galtetix.ea.online.api.EAOperation;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The commands of the online console: the syntax of each command's parameters, its description
 * and the action that runs it. A parameter in brackets is optional and "name=a,b" lists its valid
 * values. Each definition holds its own API operation object, so each session has its own
 * connection.
 */
public class CommandDefinition
{
	/**
	 * Each row holds the name, the parameter syntax and the description, read below by index 0, 1
	 * and 2. The help row must stay at index 0, because the constructor gives the help action to
	 * index 0 alone; every other row gets an API action named after its first entry.
	 */
	private static final String[][] COMMANDS = {
		{"help", "[topic]",
			"Lists the commands, or shows the syntax and the description of one command."},
		{"connectServer", "user password host port",
			"Connects to the access server at host and port and logs in as user. \"\" stands for an empty password."},
		{"getAgents", "",
			"Lists the replication agents of the user as publishers and subscribers."},
		{"connectAgent", "agent",
			"Connects to a replication agent."},
		{"disconnectAgent", "agent",
			"Disconnects from a replication agent."},
		{"getSubscriptions", "agent",
			"Lists the subscriptions of a publisher."},
		{"describe", "agent subscription",
			"Describes a subscription to its target."},
		{"getSubscriptionTables", "agent subscription [path]",
			"Lists the tables of a subscription, of every path or of one path."},
		{"getSubscriptionActivity", "agent [subscription]",
			"Shows the activity of a subscription, or of every subscription of the publisher."},
		{"getSubscriptionStatus", "agent [subscription]",
			"Shows the status of a subscription, or of every subscription of the publisher."},
		{"startMirror", "agent subscription [mode=continuous,net]",
			"Starts mirroring a subscription (*all: every subscription), continuous (default) or net change."},
		{"stopMirror", "agent subscription [mode=controlled,immediate]",
			"Stops mirroring a subscription (*all: every subscription), controlled (default) or immediate."},
		{"startRefresh", "agent subscription [mode=flagged,*all]",
			"Refreshes the tables of a subscription (*all: every subscription) flagged for refresh (default) or all of them."},
		{"stopRefresh", "agent subscription [mode=controlled,immediate]",
			"Stops refreshing a subscription (*all: every subscription), controlled (default) or immediate."},
		{"stopAll", "agent",
			"Stops every replication activity of a publisher."},
		{"addTable", "agent path table",
			"Adds a table of the publisher's database to its catalog."},
		{"readdTable", "agent path table",
			"Re-adds a table of the catalog with its definition read from the database again."},
		{"removeTable", "agent path table [endJournaling]",
			"Removes a table from the catalog; journaling of the table ends unless endJournaling is n."},
		{"subscribeTable", "agent subscription path table",
			"Adds a table of the catalog to a subscription."},
		{"unsubscribeTable", "agent subscription path table",
			"Removes a table from a subscription."},
		{"getTableStatus", "agent subscription path table",
			"Shows the replication status of a subscribed table."},
		{"setTableStatus", "agent subscription path table status=idle,refresh,active,fixup,fixupWithLog,fixupLogOnly",
			"Sets the replication status of a subscribed table."},
		{"setReplication", "agent subscription path table jrnPath jrnName method=refresh,mirror [mode=key,rrn]",
			"Sets the replication method of a subscribed table; \"\" as jrnPath or jrnName stands for no journal."},
		{"assignTable", "agent publisherID srcPath srcTable tgtDB tgtUser tgtTable tgtMember indexLibrary indexName [noIndex=y,n] indexMode indexColumns",
			"Assigns a published table of a subscriber to a target table; *null stands for an empty tgtDB, tgtMember, indexLibrary or indexName. noIndex y accepts a target without index."},
		{"deassignTable", "agent publisherID srcPath srcTable",
			"Removes the assignment of a published table of a subscriber."},
	};

	/**
	 * Maps a command name to its whole row; a name repeated in the table would keep only the later
	 * row.
	 */
	private Hashtable m_Commands = new Hashtable();

	/**
	 * Maps a command name to the action that runs it, filled in the same loop as the rows.
	 */
	private Hashtable m_Actions = new Hashtable();

	public CommandDefinition()
	{
		// Created once, outside the loop, so all API actions share it and its connection state.
		EAOperation operation = new EAOperation();
		for (int i = 0; i < COMMANDS.length; i++)
		{
			m_Commands.put(COMMANDS[i][0], COMMANDS[i]);
			try
			{
				m_Actions.put(COMMANDS[i][0], i == 0 ? (OnlineAction)new ActionHelp() : new ActionApi(operation, COMMANDS[i][0]));
			}
			catch (Exception e)
			{
				// A failure to build any action stops the constructor and names the command,
				// instead of leaving a command without an action.
				throw new IllegalStateException("No operation for the command " + COMMANDS[i][0], e);
			}
		}
	}

	public boolean isCommand(String name)
	{
		return m_Commands.containsKey(name);
	}

	/**
	 * Return a new syntax of the command, read from its start.
	 */
	public Syntax getSyntax(String name)
	{
		// The row's syntax string goes in; for a name that is not a command the lookup yields
		// null, and indexing it throws NullPointerException.
		return new Syntax(name, ((String[])m_Commands.get(name))[1]);
	}

	public String getCommandDecription(String name)
	{
		// Same precondition as getSyntax: an unknown name throws NullPointerException.
		return ((String[])m_Commands.get(name))[2];
	}

	public Enumeration getCommandNames()
	{
		// Hashtable keys come in hash order, not in table or alphabetical order.
		return m_Commands.keys();
	}

	public OnlineAction getAction(String name)
	{
		// Returns null for a name that is not a command.
		return (OnlineAction)m_Actions.get(name);
	}
}
