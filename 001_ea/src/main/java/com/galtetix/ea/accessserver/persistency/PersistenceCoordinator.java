/*
 * Holds one pair of user and agent persistence handlers for the process, reached through a lazily
 * created singleton. initializePersistenceHandler must run before the getters are useful; until
 * then both return null.
 */
package com.galtetix.ea.accessserver.persistency;

public class PersistenceCoordinator {
	
	private static PersistenceCoordinator instance;
	public static final int NONE_PERSISTENCY = 0;
	public static final int FILE_PERSISTENCY = 1;
	public static final int LDAP_PERSISTENCY = 2;
	
	private IPersistenceHandler userPersistenceHandler;
	private IPersistenceHandler agentPersistenceHandler;
	
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static PersistenceCoordinator getInstance(){
		if ( instance == null ){
			instance = new PersistenceCoordinator();
		}
		return instance;
	}
	
	/**
	 * @param persistencyType a integer indicating Persistency type
	 */
	public void initializePersistenceHandler( int persistencyType ){
		// Each type sets both handlers together; a value other than 0, 1 or 2 leaves the current
		// pair unchanged, which is null before any successful initialization.
		if ( persistencyType == FILE_PERSISTENCY ) {
			this.userPersistenceHandler = new UserFilePersistenceHandler();
			this.agentPersistenceHandler = new AgentFilePersistenceHandler();
		} else if ( persistencyType == NONE_PERSISTENCY ) {
			this.userPersistenceHandler = new UserNonPersistenceHandler();
			this.agentPersistenceHandler = new AgentNonPersistenceHandler();
		} else if (persistencyType == LDAP_PERSISTENCY) {
            this.userPersistenceHandler = new UserLDAPPersistenceHandler();
            this.agentPersistenceHandler = new AgentLDAPPersistenceHandler();
        }
    }
	
	public IPersistenceHandler getUserHandler() {
		return userPersistenceHandler;
	}
	
	public IPersistenceHandler getAgentHandler() {
		return agentPersistenceHandler;
	}
}
