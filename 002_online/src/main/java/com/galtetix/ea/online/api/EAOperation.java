/*
 * Hands each console command to a new operation object that runs against one data source, held for
 * this object's lifetime. Because each method builds a fresh operation, nothing is kept between
 * calls except in the data source. For that reason the commands reach the server and agents only
 * after connectServer has succeeded. Results come back in the same params object. Every public
 * method name matches one command name in CommandDefinition's table, help aside.
 */
package com.galtetix.ea.online.api;

import com.galtetix.ea.api.DataSource;

import java.util.Properties;

/**
 * The API operations the online console invokes by command name. Each object holds the data
 * source (the access server connection) of one session.
 */
public class EAOperation implements EAOperationIF
{
	/**
	 * One per EAOperation, and CommandDefinition makes one EAOperation per definition, so all
	 * commands of a session share this connection.
	 */
	private DataSource m_DataSource = new DataSource();

	public void connectServer(Properties params)
	{
		// Here the command name and the operation class name differ, unlike in the other methods.
		new OpConnectAccessServer().execute(m_DataSource, params);
	}

	public void getAgents(Properties params)
	{
		new OpGetAgents().execute(m_DataSource, params);
	}

	public void connectAgent(Properties params)
	{
		new OpConnectAgent().execute(m_DataSource, params);
	}

	public void disconnectAgent(Properties params)
	{
		new OpDisconnectAgent().execute(m_DataSource, params);
	}

	public void getSubscriptions(Properties params)
	{
		new OpGetSubscriptions().execute(m_DataSource, params);
	}

	public void describe(Properties params)
	{
		new OpDescribe().execute(m_DataSource, params);
	}

	public void getSubscriptionTables(Properties params)
	{
		new OpGetSubscriptionTables().execute(m_DataSource, params);
	}

	public void getSubscriptionActivity(Properties params)
	{
		new OpGetSubscriptionActivity().execute(m_DataSource, params);
	}

	public void getSubscriptionStatus(Properties params)
	{
		new OpGetSubscriptionStatus().execute(m_DataSource, params);
	}

	public void startMirror(Properties params)
	{
		new OpStartMirror().execute(m_DataSource, params);
	}

	public void stopMirror(Properties params)
	{
		new OpStopMirror().execute(m_DataSource, params);
	}

	public void startRefresh(Properties params)
	{
		new OpStartRefresh().execute(m_DataSource, params);
	}

	public void stopRefresh(Properties params)
	{
		new OpStopRefresh().execute(m_DataSource, params);
	}

	public void stopAll(Properties params)
	{
		new OpStopAll().execute(m_DataSource, params);
	}

	public void addTable(Properties params)
	{
		new OpAddTable().execute(m_DataSource, params);
	}

	public void readdTable(Properties params)
	{
		new OpReaddTable().execute(m_DataSource, params);
	}

	public void removeTable(Properties params)
	{
		new OpRemoveTable().execute(m_DataSource, params);
	}

	public void subscribeTable(Properties params)
	{
		new OpSubscribeTable().execute(m_DataSource, params);
	}

	public void unsubscribeTable(Properties params)
	{
		new OpUnsubscribeTable().execute(m_DataSource, params);
	}

	public void getTableStatus(Properties params)
	{
		new OpGetTableStatus().execute(m_DataSource, params);
	}

	public void setTableStatus(Properties params)
	{
		new OpSetTableStatus().execute(m_DataSource, params);
	}

	public void setReplication(Properties params)
	{
		new OpSetReplication().execute(m_DataSource, params);
	}

	public void assignTable(Properties params)
	{
		new OpAssignTable().execute(m_DataSource, params);
	}

	public void deassignTable(Properties params)
	{
		// Like every method here it returns nothing; callers read the outcome from params.
		new OpDeassignTable().execute(m_DataSource, params);
	}
}
