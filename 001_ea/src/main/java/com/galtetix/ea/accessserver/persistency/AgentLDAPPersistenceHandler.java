/*
 * Persists agents in an LDAP directory by delegating to the LDAPAccessDataModel held by the user
 * handler that PersistenceCoordinator returns, cast to UserLDAPPersistenceHandler. The
 * coordinator's LDAP branch pairs this class with that user handler; any other user handler makes
 * the cast throw ClassCastException. When no user handler or model is available, isAgentExist
 * reports false and list returns null. Unlike the file handler, none of these methods is
 * synchronized.
 */
package com.galtetix.ea.accessserver.persistency;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPAccessDataModel;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPException;

public class AgentLDAPPersistenceHandler implements IPersistenceHandler {

	/** @see IPersistenceHandler#load(java.lang.String)
	 */
	@Override
	public Object load(String agentName) throws Exception {

        // Linear scan over every agent the model returns; the result is null, not an exception,
        // when no name matches or list yields null.
        Agent agent = null;
        Agent[] allAgents = (Agent[])list();
        if ( allAgents != null ) {
			for (Agent agt : allAgents) {
				if (agt.getAgentName().equals ( agentName )) {
	                agent = agt;
	                break;
				}
			}
        }    
		
		return agent;
	}

	/** @see IPersistenceHandler#add(java.lang.Object)
	 */
	@Override
	public void add(Object object) throws Exception {
		Agent agent = (Agent)object;
		String agentName = agent.getAgentName();
		// With no model available isAgentExist is false, so add goes on: it skips the write when
		// there is no user handler and throws LDAPException when the handler has no model.
		if ( isAgentExist(agentName) ) {
			throw new PersistenceHandlerException(new LocalizedErrorMessage("REPLICATION_AGENT_EXIST").getDefaultError());
		}
		else {
            agent.addSystemInfo();
            IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();

            if ( handler != null ) {
                UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
                LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();

                if ( accessData == null ) {
                    if ( Log.isLoggingEnabled() ) {
				        Log.write("AgentLDAPPersistenceHandler -> add : accessData is null.");
                    }
	                throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "Access Data is null.");
                }

                // save Agent info into ldap server.
                accessData.updateDatastoreEntry(agent, true);
            }
		}
	}

	/** @see IPersistenceHandler#delete(java.lang.Object)
	 */
	@Override
	public void delete(Object object) throws Exception {
		Agent agent = (Agent)object;
		String agentName = agent.getAgentName();
		// With no user handler or model, isAgentExist is false, so delete reports
		// REPLICATION_AGENT_NOT_EXIST instead of reaching the model.
		if ( !isAgentExist(agentName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"REPLICATION_AGENT_NOT_EXIST",  new Object[]{agentName} ); 
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
            IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();

            if ( handler != null ) {
                UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
                LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();
                accessData.deleteDatastoreEntry(agent);
            }
        }
	}

	
	/** @see IPersistenceHandler#update(java.lang.Object)
	 */
	@Override
	public void update(Object object) throws Exception {
		Agent agent = (Agent)object ;
		String agentName = agent.getAgentName();
		if ( !isAgentExist(agentName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"REPLICATION_AGENT_NOT_EXIST",  new Object[]{agentName} ); 
			Log.write("AgentLDAPPersistenceHandler->update: " +errorMessage.getDefaultError());
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
			// add passes true and update passes false to the same updateDatastoreEntry call; both
			// call addSystemInfo first.
			agent.addSystemInfo();
            IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();

            if ( handler != null ) {
                UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
                LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();
                // save Agent info into ldap server.
                accessData.updateDatastoreEntry(agent, false);
            }
		}
	}

	/** @see IPersistenceHandler#list()
	 */
	@Override
	public Object[] list() throws Exception {
        Agent[] allAgents = null;
        IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();

        if ( handler != null ) {
            UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
            LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();

            if ( accessData != null ) {
                allAgents = accessData.getAgents();
            }
        }
		return allAgents;
	}

    /**
     * Returns false both when the agent is absent and when no handler or model exists, so callers
     * cannot tell the two cases apart.
     */
    private boolean isAgentExist( String agentName ) {
        boolean exist = false;
        IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();

        if ( handler != null ) {
            UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
            LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();

            if ( accessData != null ) {
                exist = accessData.isAgentExist(agentName);
            }
        }
		return exist;
    }

}
