package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.accessserver.persistency.UserLDAPPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPConnection;

import java.util.HashMap;

/**
 * Cache of users and their agent arrays, keyed by username. Puts and removes lock the map they
 * change.
 */
public class UserPool {

    private HashMap <String, User>      users;
    private HashMap <String, Agent[]>   userAgents;

    public UserPool( ) {
        users 	     = new HashMap <String, User>();
        userAgents   = new HashMap <String, Agent[]>();
    }

    /*
     * getUser
     *
     * Used to obtain a user object for the current logged in user.
     * If the user object does not exist, the user is loaded from the persistence layer.
     *
     * @param String user name requested
     * @return User object for the user requested
     */
    public User getUser( String username, String ldapPassword ) {

        User user = null;

        // A non-null ldapPassword always reloads, so the password is passed to LDAP again.
        // Otherwise a cached user is returned. Null is returned when loading fails.
        User cached;
        synchronized( users ) {
            cached = users.get(username);
        }
        if( cached != null ) {
        	// a supplied password forces the user to be loaded again
        	if (ldapPassword != null) {
                user = loadUser(username, ldapPassword);
            }
            else {
                user = cached;
            }
        }
        else
        {
            user = loadUser( username, ldapPassword );
        }

        return user;
    }

    /*
     * reload the user if it is already in the pool
     */
    public void updateUser( String username ) {

        // Only users already cached are reloaded; the reload also refreshes their agents.
        boolean cached;
        synchronized( users ) {
            cached = users.containsKey( username );
        }
        if( cached ) {
            loadUser( username, null );
        }

    }

    /*
     * delete user if exists
     *
     * @param userName username to be deleted
     */
    public void deleteUser( String userName) {

        // Both maps are cleared, so a later getAgents reloads the user.
        boolean cached;
        synchronized( users ) {
            cached = users.containsKey( userName );
        }
        if( cached ) {
            // must add synchronization
            // since another thread may be using it somewhere
            // so we must wait for that to be done.
            synchronized( users ) {
                users.remove( userName );
            }

            synchronized (userAgents) {
                userAgents.remove( userName );
            }
        }
    }

    /*
     * load the user from the persistence layer and store it with its agents in the pool
     */
    private User loadUser( String username, String ldapPassword ) {

        User user = null;

        ConnectionManager connMgr = ConnectionManager.getInstance();

        // A null name or virtual mode loads nothing and returns null.
        if( username != null && (connMgr.isVirtualMode() == false) ) {
            try {
                IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();
                if( handler != null ) {

                	/******************************************************************
                	 * If LDAP is used for both persistence and authentication, 
                	 * the specified password is passed to LDAP when we 
                	 * load the user.
                	 * 
                	 * If LDAP is used for authentication only, we keep LDAP connection 
                	 * for later use.
                	 */
                	
                	if( connMgr.isLDAPAuthAndPersistence() == false ) {
                		LDAPConnection ldapConn = null;
                		// LDAP-only authentication: the connection is opened before the user is
                		// read from the normal handler.
                		if( connMgr.isAuthOnlyASLDAP() && (ldapPassword != null) ) {
                			ldapConn = UserLDAPPersistenceHandler.ldapAuthentication( username, ldapPassword );
                		}
                		
                    	//use normal persistence layer.
                    	try {
                    		user = (User)handler.load( username);
                    	} catch (Exception e) {
                    		if (ldapConn != null) {
                    			ldapConn.close();
                    		}
                    		throw e;
                    	}
                        // The connection is kept only for a user with manage access, and only
                        // while none is held. Otherwise it is closed here.
                        if (ldapConn != null) {
                            if (user != null && user.isManageAccess() && connMgr.getLDAPConnectionForAuthOnly() == null) {
                            	connMgr.setLDAPConnectionForAuthOnly(ldapConn);
                            	if (Log.isLoggingEnabled()) {
                            		Log.write("UserPool -> loadUser: [AuthOnly] LDAP server connection kept on user login: " + username);
                            	}
                            } else {
                            	ldapConn.close();	// only users with manage access keep the conn
                            }
                        }
                	} else {
                		// This path requires the handler to be a UserLDAPPersistenceHandler. Any
                		// other type is caught below, and null is returned.
                		user = (User)((UserLDAPPersistenceHandler)handler).load( username, ldapPassword);
                	}
                }

                // Cached under the name the User reports. addAgents then calls getUser, which
                // finds this entry by that name instead of loading again.
                if( user != null)  {
                    synchronized( users ) {
                        // updated or added a user
                        // must add synchronization
                        // since another thread may be interating on this list.
                        // so we must wait for that to be done.
                        users.put( user.getUsername(), user );
                    }
                    // and also add the user's agents
                    addAgents( user.getUsername() ) ;
                }
            }
            catch( Exception exp ) {
                // Any failure is only logged. The returned user may have been loaded before the
                // failure.
                Log.write("Exception in UserPool->addUser:", exp);
            }
        }

        return user;
    }

    /**
     * getAgents
     *
     * Used to obtain a list of agents for the user requested
     *
     * @param String username whose agent list is requested
     * @return an array of agents
     */
    public Agent[ ] getAgents( String username ) {

        // A missing entry triggers a load. If the user cannot be loaded, an empty array comes back
        // and nothing is cached.
        synchronized( userAgents ) {
            if( userAgents.containsKey( username ) == true ) {
                return userAgents.get( username );
            }
        }
        return addAgents( username );

    }

    /**
     * getAgent
     *
     * Used to fetch the requested user's (agentName) agent
     *
     */
    public Agent getAgent( String userName, String agentName ) {

        // Looks only at cached lists and does not trigger a load; returns null if the user's
        // agents are not cached or no name matches.
        Agent [ ] agentList;
        synchronized( userAgents ) {
            agentList = userAgents.get( userName );
        }
        if( agentList != null ) {

            for( int nextInList = 0; nextInList < agentList.length; nextInList++ ) {

                Agent nextAgent = agentList[ nextInList ];
                if( nextAgent != null ) {
                    if( nextAgent.getAgentName().equals( agentName ) ) {
                        return nextAgent;
                    }
                }

            }
        }

        return null;
    }

    /**
     * addAgents
     *
     * Used to add the specified user's agents to the pool
     *
     * @param String username
     * @return array of Agents for the specified user
     */
    private Agent [ ] addAgents( String username ) {

        // Never null: an empty array when the user cannot be found.
        Agent [ ] agentsList = new Agent[0];

        // get User object and thus agents
        User user = getUser( username, null );

        if( user != null ) {

            // Get the user's agent list
            agentsList = user.agentList();
            synchronized( userAgents ) {
                // updated or added a agent list.
                // must add synchronization
                // since another thread may be interating on this list.
                // so we must wait for that to be done.
                userAgents.put( username, agentsList);
            }
        }

        return agentsList;
    }

    /**
     * updateAgents
     *
     */
    public void updateAgents(String username) {

        // This will load both user and also the user's agents
        updateUser( username );

    }

    /**
     * The live map, not a copy. Iterating callers should lock it as the puts here do.
     */
    public HashMap getUsers() {
        return users;
    }

    /**
     * The live map, not a copy. Iterating callers should lock it as the puts here do.
     */
    public HashMap getAgents() {
        return userAgents;
    }

}
