/*
 * Serves agents from the ConnectionManager's virtual agents without storing anything: load and
 * list read from the ConnectionManager singleton, while add, delete and update return with no
 * effect and no error, so changes made through this handler are not kept by it.
 */
package com.galtetix.ea.accessserver.persistency;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessserver.ConnectionManager;

public class AgentNonPersistenceHandler implements IPersistenceHandler{

	/** @see IPersistenceHandler#load(java.lang.String)
	 */
	@Override
	public Agent load(String agentName) throws Exception {
		ConnectionManager manager = ConnectionManager.getInstance();
		return manager.getVirtualAgent(agentName);
	}

	/** @see IPersistenceHandler#add(java.lang.Object)
	 */
	@Override
	public void add(Object object) throws Exception {}

	/** @see IPersistenceHandler#delete(java.lang.Object)
	 */
	@Override
	public void delete(Object Object) throws Exception {}

	/** @see IPersistenceHandler#update(java.lang.Object)
	 */
	@Override
	public void update(Object object) throws Exception {}

	/** @see IPersistenceHandler#list()
	 */
	@Override
	public Agent[] list() throws Exception {
		ConnectionManager manager = ConnectionManager.getInstance();
		return manager.getVirtualAgents();
	}
}
