package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.RoleManager;
import com.galtetix.ea.accessserver.common.Log;

import java.text.MessageFormat;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public class LDAPAccessDataModel {

    public static final String ROLE_TS_ACCESS_MANAGER = "TS Access Manager";
    private static String USER_SEARCH_FILTER_TEMPLATE = "{0}={1}";
    private static String USERS_SEARCH_FILTER_TEMPLATE = "(&({0}=*)({1}=*))";
    private static String DATASTORES_SEARCH_FILTER_TEMPLATE = "(&({0}=*)({1}=*))";
        
    public static String TOKEN = ":";
    
    private LdapContext ldapContext;
    private LDAPConfigurationInfo configInfo;
    private User[] users = null;
    private Agent[] agents = null;
    
    private LDAPAccessDataModel(){ }
    public Agent[] getAgents(){ return agents; }
    public User getUser(String username){
        User user = null;
        for(int i=0; users != null && i<users.length;i++){
            if(users[i].getUsername().equalsIgnoreCase(username)) {
                user = users[i];
                break;
            }
        }
        return user;
    }
    public User[] getUsers(){ return users; }
    public void setLdapContext(LdapContext ldapContext){ this.ldapContext = ldapContext; }
    
    public static LDAPAccessDataModel searchWithLdapContext(LdapContext ldapContext, LDAPConfigurationInfo configInfo ,
            String userName, String password) throws NamingException, LDAPException {
        LDAPAccessDataModel accessDataModel = new LDAPAccessDataModel();
        accessDataModel.ldapContext = ldapContext;
        
        if(configInfo == null)
            throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_CONFIG_FILE_MISSING");
        if (!configInfo.initialized())
        	throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, configInfo.getError());
        
        accessDataModel.configInfo = configInfo;
        
        accessDataModel.usersAndTheirAgentAccessLookup();
        accessDataModel.datastoresLookup();
        
        return accessDataModel;
    }
    
    
    public static NamingEnumeration<SearchResult> searchUsersWithLdapContext(LdapContext ldapContext,LDAPConfigurationInfo configInfo ) 
    		throws NamingException, LDAPException {
    	if(configInfo == null)
            throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_CONFIG_FILE_MISSING");
        if (!configInfo.initialized())
        	throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, configInfo.getError());
    	
    	
    	String baseDN = configInfo.getCDCBaseDN();
    	String userNameAttribute = configInfo.getUserNameAttribute();
    	String roleAttribute = configInfo.getUserRoleAttribute();
		String userSearchFilter = MessageFormat.format(USERS_SEARCH_FILTER_TEMPLATE, userNameAttribute, roleAttribute );
		String usersSearchBase = configInfo.getUserSearchBase();
		
    	String searchBase = MessageFormat.format("{0},{1}", usersSearchBase, baseDN);
    	SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
		return ldapContext.search(searchBase, userSearchFilter,searchControls);
    }

    // escapes the special characters of an LDAP filter value
    private static String escapeFilterValue(String value) {
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for(int i=0; i<value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String userRoleLookup(String userName) throws NamingException {
        String role = null;
        
    	String cdcBaseDN = configInfo.getCDCBaseDN();
    	String userNameAttribute = configInfo.getUserNameAttribute();
		String userSearchFilter = MessageFormat.format(USER_SEARCH_FILTER_TEMPLATE, userNameAttribute, escapeFilterValue(userName) );
		String userSearchBase = configInfo.getUserSearchBase();
		
    	String searchBase = MessageFormat.format("{0},{1}", userSearchBase, cdcBaseDN);
    	SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
		NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase, userSearchFilter,searchControls);
		if(searchResults.hasMore()){
			SearchResult searchResult = searchResults.next();
			Attributes attributes = searchResult.getAttributes();
			Attribute attr = attributes.get(configInfo.getUserRoleAttribute());
			if(attr == null) {
			    if(Log.isLoggingEnabled())
			        Log.write("Missing Access user role attribute", 
			                new LDAPException(LDAPException.Catagory.LDAP_CONFIGURATION_EXCEPTION, "Directory missing Access user role attribute '" + configInfo.getUserRoleAttribute() +"'"));
			    role =  RoleManager.TS_MONITOR;
			} else {
			    NamingEnumeration e = attr.getAll();
			    if(e.hasMore()){
			        role = (String) e.next();
			        if(!verifyRoleName(role)) {
			            if(Log.isLoggingEnabled())
			                Log.write("Invalid Access user role", 
			                        new LDAPException(LDAPException.Catagory.LDAP_CONFIGURATION_EXCEPTION, "Directory contains invalid Access user role value '" + role +"'"));
			            role =  RoleManager.TS_MONITOR;
			        }
			    }
			}
		}
		
		// default role when none was found
		if(role == null || role.length()==0)
		    role = RoleManager.TS_ADMINISTRATOR;
    
		return role;
    }
    
    private boolean verifyRoleName(String role) {
        boolean result = false;
        // verify the role name
        if(role!=null) {
            role = role.trim();
            if(role.equalsIgnoreCase(RoleManager.TS_SYSTEM_ADMINISTRATOR) 
                    || role.equalsIgnoreCase(RoleManager.TS_ADMINISTRATOR)
                    || role.equalsIgnoreCase(RoleManager.TS_OPERATOR)
                    || role.equalsIgnoreCase(RoleManager.TS_MONITOR)
                    || role.equalsIgnoreCase(ROLE_TS_ACCESS_MANAGER)
                    ) {
                result = true;             
            }
        }
        return result;
    }
    private void usersAndTheirAgentAccessLookup() throws NamingException, LDAPException {
        String baseDN = configInfo.getCDCBaseDN();
    	String userNameAttribute = configInfo.getUserNameAttribute();
    	String roleAttribute = configInfo.getUserRoleAttribute();
		String userSearchFilter = MessageFormat.format(USERS_SEARCH_FILTER_TEMPLATE, userNameAttribute, roleAttribute );
		String usersSearchBase = configInfo.getUserSearchBase();
		
    	String searchBase = MessageFormat.format("{0},{1}", usersSearchBase, baseDN);
    	SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
		NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase, userSearchFilter,searchControls);
		while(searchResults.hasMore()) {
			SearchResult searchResult = searchResults.next();
			Attributes attributes = searchResult.getAttributes();
			
			String userName = null;
			String userRole = null;
			
			Attribute nameAttr = attributes.get(userNameAttribute);
			NamingEnumeration ne = nameAttr.getAll();
			if(ne.hasMore())
			    userName = (String) ne.next();
			
			Attribute roleAttr = attributes.get(roleAttribute);
			NamingEnumeration ue = roleAttr.getAll();
			if(ue.hasMore())
			    userRole = (String) ue.next();
			
			// the password is not read from the directory
			String password = "";
			
			User user = null;
			try {
				user = new User(userName, password);
			} catch (Exception e) {
				throw new LDAPException(LDAPException.Catagory.CDC_ACCESS_MANAGER, e.getMessage());
			}
			parseUserRole(user, userRole);
			user.addSystemInfo();
			
			// add the user to the user list
			if(users == null) 
			    users = new User[0];
			
			int size = users.length +1;
			User[] newList = new User[size];
			System.arraycopy(users, 0 , newList, 0, users.length);
			newList[size-1] = user;
			users = newList;
			
			// lookup its assigned agents
			String datastoreAccessAttribute = configInfo.getDatastoreAccessAttribute();
			Attribute accessAttr = attributes.get(datastoreAccessAttribute);
			if(accessAttr != null) {
			    NamingEnumeration ae = accessAttr.getAll();
			    while(ae.hasMore()) {
			        String userAccess = (String) ae.next();
			        
					try{
					    LDAPAttributeFormater.parseXMLAccessDefinition(userAccess, user);
					} catch (Exception e) {
					    Log.write("Runtime error", e);
					}
				}
			}
			
		}
	}
    
    private void datastoresLookup() throws NamingException, LDAPException {
        String baseDN = configInfo.getCDCBaseDN();
        
    	String datastoreNameAttribute = configInfo.getDatastoreNameAttribute();
    	String datastoreDefinitionAttribute = configInfo.getDatastoreDefinitionAttribute();
    	String datastoreSearchFilter = MessageFormat.format(DATASTORES_SEARCH_FILTER_TEMPLATE, 
    	        datastoreNameAttribute, 
    	        datastoreDefinitionAttribute );
    	String datastoreSearchBase = configInfo.getDatastoreSearchBase();
		
    	String searchBase = MessageFormat.format("{0},{1}", datastoreSearchBase, baseDN);
    	SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
		NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase, datastoreSearchFilter,searchControls);
		while(searchResults.hasMore()) {
			SearchResult searchResult = searchResults.next();
			Attributes attributes = searchResult.getAttributes();

			String datastoreDefinition = null;
			Attribute uriAttr = attributes.get(datastoreDefinitionAttribute);
			NamingEnumeration ue = uriAttr.getAll();
			if(ue.hasMore())
			    datastoreDefinition = (String) ue.next();
			
			Agent agent = null;
			try{
				agent = parseAgentInfo(datastoreDefinition);
			}catch(LDAPException e) {
			    // we will ignore this bad agent entry and continue on with other agent
			    if(Log.isLoggingEnabled())
			        Log.write("Encounter an invalid datastore entry.", e);
			    continue;
			}
			
			if(agent!=null){
			    if(agents == null ){
			        agents = new Agent[1];
			        agents[0] = agent;
			    } else {
			        int size = agents.length + 1;
			        Agent[] newList = new Agent[size];
			        System.arraycopy(agents, 0, newList, 0, agents.length);
			        newList[size-1] = agent;
			        agents = newList;
			    }
			}
		}
	}
    
    private void userAgentAccessLookup(User user) throws NamingException {
        String cdcBaseDN = configInfo.getCDCBaseDN();
    	String userNameAttribute = configInfo.getUserNameAttribute();
		String userSearchFilter = MessageFormat.format(USER_SEARCH_FILTER_TEMPLATE, userNameAttribute, escapeFilterValue(user.getUsername()) );
		String userSearchBase = configInfo.getUserSearchBase();
		
    	String searchBase = MessageFormat.format("{0},{1}", userSearchBase, cdcBaseDN);
    	SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase, userSearchFilter,searchControls);
		
		if(searchResults.hasMore()){
		    SearchResult searchResult = searchResults.next();
	        Attributes attributes = searchResult.getAttributes();
	        String datastoreAccessAttribute = configInfo.getDatastoreAccessAttribute();
			Attribute accessAttr = attributes.get(datastoreAccessAttribute);
			if(accessAttr != null) {
			    NamingEnumeration ae = accessAttr.getAll();
			    while(ae.hasMore()) {
			        String userAccess = (String) ae.next();
			        
					try{
					    LDAPAttributeFormater.parseXMLAccessDefinition(userAccess, user);
					} catch (Exception e) {
					    Log.write("Runtime error", e);
					}
				}
			} else {
			    // No user agent access info
			    if(Log.isLoggingEnabled())
			        Log.write("Missing user agent access attribute for user " + user.getUsername(), 
			                new LDAPException(LDAPException.Catagory.LDAP_CONFIGURATION_EXCEPTION, "Directory missing user agent access attribute '" + datastoreAccessAttribute + "'"));
			}
		}
    }

	private Agent parseAgentInfo(String infoStr) throws LDAPException {
		Agent agent = null;
		try{
		    agent = LDAPAttributeFormater.parseXMLDatastoreDefinition(infoStr);
		} catch(Exception e) {
		    throw new LDAPException(LDAPException.Catagory.CDC_ACCESS_MANAGER, e.getMessage());
		}
		
		return agent;
	}

	//
	// this method could be used for both add and update agent entry
	//
	public void updateDatastoreEntry(Agent agent, boolean isNew) throws LDAPException, NamingException {
		String dn = configInfo.constructDatastoreDN(agent.getAgentName());
		LDAPDatastore newStore = new LDAPDatastore(dn, agent, configInfo);
		ldapContext.rebind(newStore.getDn(), newStore);
		
		// mirror the change in the cached agent list
		if(!isNew || isAgentExist(agent.getAgentName())) {
		    // update the agent entry
		    for(int i=0; i<agents.length; i++) {
		        if(agents[i].getAgentName().equalsIgnoreCase(agent.getAgentName()) ) {
		            agents[i] = agent;
		            break;
		        }
		    }
		} else {
		    // add a new agent entry
		    if(agents == null) {
		        agents = new Agent[1];
		        agents[0] = agent;
		    }
		    else {
		        int size = agents.length + 1;
		        Agent[] newList = new Agent[size];
		        System.arraycopy(agents, 0, newList, 0, agents.length);
		        newList[size-1] = agent;
		        agents = newList;
		    }
		}
	}
	
	public void deleteDatastoreEntry(Agent agent) throws LDAPException, NamingException {
		String dn = configInfo.constructDatastoreDN(agent.getAgentName());
		ldapContext.destroySubcontext(dn);
		
		// remove the agent from the cached agent list
		if(!isAgentExist(agent.getAgentName()))
		    return;
		int size = agents.length -1;
		Agent[] newList = new Agent[size];
		int index = 0;
		for(int i=0; i<agents.length; i++) {
		    if(!agents[i].getAgentName().equalsIgnoreCase(agent.getAgentName()))
		        newList[index++] = agents[i];
		}
		agents = newList;
	}
	
	private void parseUserRole(User user, String role) throws LDAPException {
	    boolean manageAccess = false;
	    if(role.equalsIgnoreCase(ROLE_TS_ACCESS_MANAGER)){
	        manageAccess = true;
	        role = RoleManager.TS_SYSTEM_ADMINISTRATOR;
	    }
	    
	    try{
	        user.setRole(role);
	    }catch (Exception ex) {
	    	throw new LDAPException(LDAPException.Catagory.CDC_ACCESS_MANAGER, ex.getMessage());
	    }
	    user.setManageAccess(manageAccess);
	}

	public void updateASUserEntry(User user, boolean isNew) throws LDAPException, NamingException {
	    String username = user.getUsername();
	    String authbaseDN = configInfo.getAuthUserBaseDN();
	    
	    String authUserDN = configInfo.constructAuthUserDN(username);
          
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes(new String[0]);
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        
        ldapContext.search(authUserDN, authbaseDN, searchControls).close();
    		
		String dn = configInfo.constructASUserDN(username);
		LDAPASUser newUser = new LDAPASUser(dn, user, configInfo);
		ldapContext.rebind(newUser.getDn(), newUser);
		// mirror the change in the cached user list
		if(!isNew || isUserExist(user.getUsername())) {
		    // existing user, nothing to update
		} else {
		    // add the new user entry
		    if(users == null)
		        users = new User[0];
		    int size = users.length +1;
			User[] newList = new User[size];
			System.arraycopy(users, 0 , newList, 0, users.length);
			newList[size-1] = user;
			users = newList;
		}
	}
	
	public void deleteASUserEntry(User user) throws LDAPException, NamingException {
		String dn = configInfo.constructASUserDN(user.getUsername());
		ldapContext.destroySubcontext(dn);
		// remove the user from the cached user list
		int size = users.length -1;
		User[] newList = new User[size];
		int index = 0;
		for(int i=0; i<users.length; i++) {
		    if(!users[i].getUsername().equalsIgnoreCase(user.getUsername()))
		        newList[index++] = users[i];
		}
		users = newList;
	}
	
	public boolean isUserExist(String username) {
	    boolean exist = false;
	    
	    if(users != null)
	    for(User usr: users) {
	        if(usr.getUsername().equalsIgnoreCase(username)) {
	            exist = true;
	            break;
	        }
	    }
	    return exist;
	}
	
	public boolean isAgentExist(String agentName) {
	    boolean exist = false;
	    
	    if(agents!=null) {
	        for(Agent agt: agents) {
	            if(agt.getAgentName().equalsIgnoreCase(agentName)) {
	                exist = true;
	                break;
	            }
	        }
	    }
	    return exist;
	}
	
}
