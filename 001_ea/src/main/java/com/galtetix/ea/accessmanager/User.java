package com.galtetix.ea.accessmanager;

import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.AbstractRoleManager;
import com.galtetix.ea.accessserver.CommandLineArguments;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.LocalizedException;
import com.galtetix.ea.accessserver.RoleManager;
import com.galtetix.ea.accessserver.UserPolicy;
import com.galtetix.ea.accessserver.UserPolicyException;
import com.galtetix.ea.accessserver.UserPolicySetting;
import com.galtetix.ea.accessserver.common.Constants;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

public class User implements Constants, Serializable, Cloneable, AuditImageIF
{
    private static final long serialVersionUID = -568996270986756055L;
    private static AbstractRoleManager m_RoleManager;
    protected transient LocalizedErrorMessage m_Why;
    private transient Locale sessionLocale;
    private String m_Username;
    private String m_FullName;
    private String m_Description;
    private String m_Password;
    private boolean m_IsDisabled;
    private boolean m_IsLocked;
    private boolean m_IsNew;
    private boolean m_IsPwChangeRequired;
    private boolean m_IsPwNeverExpires;  
    private int m_NumLoginFailures;
    private long m_TimeCreated;
    private long m_TimeLastLogin;
    private long m_TimeLastModified;
    private long m_TimeLastPwChange;
    private String m_CreatedBy;
    private String m_LastModifiedBy;
    private Vector m_HistPws = new Vector(5);
    private AgentAccess[] m_AgentAccessList;
    private String m_Role;
    private boolean manageAccess = false;
    private boolean manageOwnAgents = false;
    public short encryptionLevel;
    public boolean encryptedHistory;

    /**
     * When true, the password history holds hash codes of the plain
     * passwords instead of the encrypted passwords.
     */
    public boolean historyHashed;
    /**
     * Create an empty account.
     */
    public User()
    {
        m_Username = new String();
        m_FullName = new String();
        /* Give the user the default role. */
        m_Role = getRoleManager().getDefaultRoleName();
        m_Description = new String();
        m_Password = new String();
        m_AgentAccessList = null;
        manageAccess = false;
        manageOwnAgents = false;
        m_IsNew = true;
        m_IsPwChangeRequired = true;
    }
     
    /**
     * Creates a system administrator account whose password never expires.
     * @param userName
     * @param password
     * @throws java.lang.Exception
     */
    public User(String userName,String password) throws Exception
    {
        this(userName,"",RoleManager.TS_SYSTEM_ADMINISTRATOR,
                     "", password, false, true, new AgentAccess[0]);
        setPasswordChangeRequired(false);
        setPasswordNeverExpires(true);
        setAccountNew(false);
        setAccountDisabled(false);
        setAccountLocked(false);
        encryptionLevel = Encryptor.DES_ENCRYPTION;
    }       
   

    public User(String username, String fullName, String role, String description,
            String password, AgentAccess[] agentAccessList) throws Exception
    {
        this(username,fullName,role,description,password, false, false, agentAccessList);
    }

    public User(String username, String fullName, String role, String description,
            String password, boolean manageAccess, boolean manageOwnAgents, AgentAccess[] agentAccessList) throws Exception
    {
        this();
        setUsername(username);
        setFullName(fullName);
        if (role != null && !"".equals(role))
             setRole(role);
        else
            setRole(getRoleManager().getDefaultRoleName());
        setDescription(description);
        m_Password = password;
        setAgentAccessList(agentAccessList);
        if (!RoleManager.TS_SYSTEM_ADMINISTRATOR.equalsIgnoreCase(role)) manageAccess = false;
        setManageAccess(manageAccess);
        setManageOwnDatastores(manageOwnAgents);
        m_IsNew = true;
        m_IsPwChangeRequired = true;
    }

    public Vector getPasswordHistory()
    {
        return m_HistPws;
    }

    public void setPasswordHistory(Vector pwdHistoryList)
    {
        m_HistPws = pwdHistoryList;
    }

    public void clearPasswordHistory()
    {
        if (m_HistPws != null)
            m_HistPws.clear();
    }

    /**
     * Indicates whether there is a locale specified.
     */
    public boolean hasLocale() 
    {
        if (sessionLocale != null) 
        {
            return true;
        }
        return false;    
    }
    /**
     * This method will get the locale of the session, used to localize the error message.
     * In case the locale session variable is null Default English locale is used.
     * @return Locale The current session locale.
     */
    public Locale getLocale() 
    {
        if (sessionLocale == null)
        {
            sessionLocale = Locale.ENGLISH;
        }
        return sessionLocale;    
    }
    /**
     * This method will set the locale of the session, used to localize the error message.
     * @param locale The session locale.
     */
    public void setLocale(Locale locale) 
    {
        sessionLocale = locale;    
    }

    /**
     * Collect the agents from this user's access list.
     */ 
    public Agent[] agentList()
    {
        if (m_AgentAccessList == null)
        {
            return null;
        }
        Agent[] agentList = new Agent[m_AgentAccessList.length];

        for (int i = 0; i < agentList.length; i++)
        {
            String agentName = null;

            try
            {
                agentName = m_AgentAccessList[i].getAgentName();
                IPersistenceHandler agentHandler =
                    PersistenceCoordinator.getInstance().getAgentHandler();
                agentList[i] = (Agent)agentHandler.load( agentName);
            }
            catch (Exception ex)
            {
                if (m_AgentAccessList[i] == null)
                {
                    Log.write("User.agentList: null access object (#" +
                        i + "): " + m_Username, ex);
                }
                else
                {
                    Log.write("User.agentList: couldn't load: " +
                        m_AgentAccessList[i].getAgentName(), ex);
                }
                   agentList[i] = null;
            }
        }
        return agentList;
    }

    /**
     * Get the user role manager.
     */
    public static AbstractRoleManager getRoleManager()
    {
        if (m_RoleManager == null)
        {
            m_RoleManager = new RoleManager();
        }
        return m_RoleManager;
    }

    private long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * @return The explanation of a previous error condition
     */
    public String getWhy()
    {
        return m_Why.getDefaultError();
    }

    public String getLocalizedErrorMessage(User user)
    {
        String error;
        if (m_Why != null)
            error = m_Why.getError(user);
        else
            error = new LocalizedErrorMessage("UNKNOWN_ERROR").getError(user);
        return error;
    }

    public String getUsername()
    {
        return m_Username;
    }

    public String getFullName()
    {
        return m_FullName;
    }
    public String getRole()
    {
        return m_Role;
    }
    public String getDescription()
    {
        return m_Description;
    }

    public String getPassword()
    {
        return m_Password;
    }
    public AgentAccess[] getAgentAccessList()
    {
        return m_AgentAccessList;
    }
    public int getNumLoginFailures()
    {
        return m_NumLoginFailures;
    }
    public long getTimeCreated()
    {
        return m_TimeCreated;
    }
    public long getTimeLastLogin()
    {
        return m_TimeLastLogin;
    }
    public long getTimeLastModified()
    {
        return m_TimeLastModified;
    }
    public long getTimeLastPasswordChange()
    {
        return m_TimeLastPwChange;
    }
    public String getCreatedBy()
    {
        return m_CreatedBy;
    }
    public String getLastModifiedBy()
    {
        return m_LastModifiedBy;
    }
    public boolean isAccountDisabled()
    {
        return m_IsDisabled;
    }
    public boolean isAccountLocked()
    {
        return m_IsLocked;
    }

    public boolean isAccountNew()
    {
        return m_IsNew;
    }

    public boolean isManageAccess()
    {
        return manageAccess;
    }

    public boolean isManageOwnAgents()
    {
        return manageOwnAgents;
    }

    /**
     * Check if the number of login failures exceeded the max
     * if enforced by the policy.
     * @return True if num failures exceeds max allowed by policy.
     */
    public boolean isExceededMaxLoginFailures()
    {
        // Retrieve the current policy
        UserPolicy p = UserPolicy.getCurrentPolicy();

        // Setting 6: enforce max login attempts
        if (p.getSetting(UserPolicy.LOCK_ON_FAILED_LOGINS).getBoolValue())
        {
            // Setting 7: the current max login attempts
            int maxAllowed = p.getSetting(UserPolicy.NUM_FAILURES_BEFORE_LOCK).getIntValue();

            if (m_NumLoginFailures >= maxAllowed)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if this user's new account has expired, i.e. it is still
     * new and older than the age allowed by the policy.
     * @return True if the new account has expired.
     */
    public boolean isNewAccountExpired()
    {
        // Does not apply if the account has already been used once.
        if (isAccountNew() == false)
        {
            return false;
        }

        // Retrieve the current policy
        UserPolicy p = UserPolicy.getCurrentPolicy();

        // Setting 10: enforce new account expiry; setting 11: age in days
        if (p.getSetting((byte) 10).getBoolValue())
        {
            // Calculate number of milliseconds.
            long maxAccountAge = (24*3600*1000) *
                (long)p.getSetting((byte) 11).getIntValue();

            if (getCurrentTime() - m_TimeCreated > maxAccountAge)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the user's password has expired according to policy.
     * @return true if password has expired; false otherwise.
     */
    public boolean isPasswordExpired()
    {
        // Retrieve the current policy
        UserPolicy policy = UserPolicy.getCurrentPolicy();

        // Check if the policy enforces password expirations (setting 8).
        UserPolicySetting pwdExpiry = policy.getSetting((byte) 8);

        if (pwdExpiry.getBoolValue())
        {
            // check if this user is excluded from password expiration
            if (isPasswordNeverExpires())
                return false;
            
            // Query for the maximum password age in days (setting 9).
            UserPolicySetting maxPwdAge = policy.getSetting((byte) 9);

            // Calculate the number of milliseconds.
            long pwdAge = (24*3600*1000) * (long)maxPwdAge.getIntValue();

            if (getCurrentTime() - m_TimeLastPwChange > pwdAge)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if user's password requires change.
     *
     * @return True if password must be changed.
     */
    public boolean isPasswordChangeRequired()
    {
        return m_IsPwChangeRequired;
    }

    /**
     * Determine if user's password never expires or not.
     * This allows to exclude specific users from password expiration policy.
     *
     * @return True if password does not expire.
     */
    public boolean isPasswordNeverExpires()
    {
        return m_IsPwNeverExpires;
    }
    public void setUsername(String username) throws java.lang.IllegalArgumentException
    {
        m_Username = username.trim();
    }
    public void setFullName(String fullName)
    {
        m_FullName = fullName;
    }
    
    public void setRole(String role) throws Exception
    {
        if (getRoleManager().roleExists(role))
        {
            m_Role = role;
        }
        else
        {
            Log.write("User:setRole(): invalid role name '" + role + "'.");
            m_Why = new LocalizedErrorMessage("UNKNOWN_ERROR",
                "The specified role name is not valid.");
            throw new LocalizedException(m_Why);
        }
    }
    public void setDescription(String description)
    {
            m_Description = description;
    }

    public void setManageAccess(boolean manageAccess)
    {
        this.manageAccess = manageAccess;
    }

    public void setManageOwnDatastores(boolean manageOwnAgents)
    {
        this.manageOwnAgents = manageOwnAgents;
    }

    /**
     * Changes the account password, enforcing the password policy.
     *
     * @param newPwd New password (encrypted)
     * @see UserPolicy
     */
    public void updatePassword(String newPwd) throws UserPolicyException
    {
        updatePassword(newPwd, true, true);
    }

    public void updatePassword(String newPwd, boolean willValidate,boolean willResetChangeFlag) throws UserPolicyException
    {
    	UserPolicy policy = UserPolicy.getCurrentPolicy();
        if( willValidate){
            try{
            String newPwdOpen = Encryptor.decodeAndDecrypt(newPwd);
            policy.checkPwdComplexityPolicy(newPwdOpen);
            }catch(EncryptedDataException e){
            	// the password could not be decrypted
            	policy.checkPwdComplexityPolicy("");
            }
           }
        // Check password history if it applies (settings 4 and 5).
        UserPolicySetting pwdHistory = policy.getSetting(UserPolicy.PASSWORD_HISTORY);
        if (pwdHistory.getBoolValue())
        {
            UserPolicySetting numPwdHistory = policy.getSetting(UserPolicy.NUM_PASSWORD_HISTORY);

            // Number of old passwords kept by the policy
            int num = numPwdHistory.getIntValue();

            // Remove extraneous passwords.
            while (!m_HistPws.isEmpty() && m_HistPws.size() > num)
            {
            	m_HistPws.removeElementAt(0);
            }
            
            // Reject a password found in the history or equal to the current one.
            if( containsHistoryPassword(newPwd)
                    || (m_HistPws.size() == 0 && Encryptor.decryptedAndDecodedStringsEqual(getPassword(),newPwd)))
            {
            	if(willValidate) throw new UserPolicyException("DUPLICATE_PASSWORD", Integer.toString(num));
        	}
            else
            {
            	// Delete the oldest one in preparation to add the new one at the end.
            	if (m_HistPws.size() == num) m_HistPws.removeElementAt(0);
            	if (historyHashed) {
            		try {
            			String newPwdOpen = Encryptor.decodeAndDecrypt(newPwd);	            		
            			String newPwdHashCode = String.valueOf(newPwdOpen.hashCode());	            		
            			m_HistPws.addElement(newPwdHashCode);
            		} catch (EncryptedDataException ede) {
            		}
            		} else {
            			m_HistPws.addElement(newPwd); 
            		}
            }
        }

        if (willResetChangeFlag)
        	setPasswordChangeRequired(false);
        updateTimeLastPasswordChange();

		m_Password = newPwd;
		encryptionLevel = Encryptor.DES_ENCRYPTION;
    }
      
	/**
	 * Checks through history passwords to see if they contain the new password.
	 * 
	 * @param newPassword - The new password to check
	 * @return boolean: true iff newPassword is equal to one of m_HistPws elements
	 */
	private boolean containsHistoryPassword(String newPassword) {
		
		boolean result = false;
		for (int i = 0; i < m_HistPws.size(); i++) {
			String historyPassword = (String) m_HistPws.get(i);			
			if (historyHashed) {
				try {
					String newPwdOpen = Encryptor.decodeAndDecrypt(newPassword);
					int newPwdHashCode = newPwdOpen.hashCode();
					if (Integer.parseInt(historyPassword) == newPwdHashCode) {
						result = true;
						break;
					}
				} catch (EncryptedDataException ede) {
				}
			} else {
				if (Encryptor.decryptedAndDecodedStringsEqual(historyPassword,newPassword)) {
					result = true;
					break;
				}
			}
		}
		return result;				
	}
    
    public void setAccountDisabled(boolean disabled)
    {
        m_IsDisabled = disabled;
    }
    public void setAccountLocked(boolean locked)
    {
        m_IsLocked = locked;
    }

    public void setAccountNew(boolean isNew)
    {
        m_IsNew = isNew;
    }

    /**
     * Sets whether the user must change the password.
     * @param required true if a change is required.
     */
    public void setPasswordChangeRequired(boolean required)
    {
        m_IsPwChangeRequired = required;
    }

    /**
     * Sets whether the password never expires, used to exclude some users from
     * the general password expiration policy.
     * @param neverExpires true = the password never expires.
     */
    public void setPasswordNeverExpires(boolean neverExpires)
    {
        m_IsPwNeverExpires = neverExpires;
    }

    public void resetNumLoginFailures()
    {
        m_NumLoginFailures = 0;
    }
    public void updateNumLoginFailures()
    {
        m_NumLoginFailures ++;
    }
    public void updateTimeLastLogin()
    {
        m_TimeLastLogin = getCurrentTime();
    }
    public void updateTimeLastPasswordChange()
    {
        m_TimeLastPwChange = getCurrentTime();
    }
    /**
     * Record who created or last changed the account.
     */
    private void setSystemInfo()
    {
        if (m_IsNew && m_TimeCreated == 0)
        {
            m_TimeLastPwChange = getCurrentTime();
            m_TimeCreated = getCurrentTime();
            m_CreatedBy = CommandLineArguments.getUserName();
        }

        m_TimeLastModified = getCurrentTime();
        m_LastModifiedBy = CommandLineArguments.getUserName();

        if (m_CreatedBy == null)
        {
            m_CreatedBy = "";
        }
    }

    /**
     * Redirects to the internal private method setSystemInfo.
     */
    public void addSystemInfo()
    {
        setSystemInfo();
    }

    public void setAgentAccessList(AgentAccess[] agentAccessList)
    {
        m_AgentAccessList = agentAccessList;
    }

    public AgentAccess getAgentAccess(String agentName)
    {
        AgentAccess[] aList = getAgentAccessList();

        if (aList == null)
        {
            Object[] arguments = {m_Username};

            m_Why = new LocalizedErrorMessage("USER_EMPTY_ACCESS_LIST", arguments);
            return null;
        }

        for (int i = 0; i < aList.length; i++)
        {
            if (aList[i] == null)
            {
                Log.write("User.getAgentAccess: null access object (#" + i +
                    ") for '" + m_Username + "'.");
            }
            else if (agentName.equalsIgnoreCase( aList[i].getAgentName()))
            {
                return aList[i];
            }
        }
        Object[] arguments = {m_Username, agentName};

        m_Why = new LocalizedErrorMessage("NO_ACCESS_TO_AGENT", arguments);
        return null;
    }

    public boolean addAgentAccess(String agentName, String database, String dbLogin, String dbPassword)
    {
        if (getAgentAccess(agentName) != null)
        {
            Object[] arguments = {agentName};

            m_Why =
                new LocalizedErrorMessage("ACCESS_ALREADY_EXISTS", arguments);
            return false;
        }
        AgentAccess newAccess = new AgentAccess(agentName, database, dbLogin, dbPassword);
        AgentAccess[] newAccessList = null;

        if (getAgentAccessList() == null)
        {
            newAccessList = new AgentAccess[1];
            newAccessList[0] = newAccess;
        }
        else
        {
            int numAccess = (getAgentAccessList().length + 1);

            newAccessList = new AgentAccess[numAccess];
            System.arraycopy(getAgentAccessList(), 0, newAccessList, 0, numAccess - 1);
            newAccessList[numAccess - 1] = newAccess;
        }
        setAgentAccessList(newAccessList);
        return true;
    }

    public boolean modifyAgentAccess(String agentName, String database, String dbLogin, String dbPassword)
    {
        if (getAgentAccess(agentName) == null)
        {
            Object[] arguments = {agentName};

            m_Why = new LocalizedErrorMessage("ACCESS_NOT_EXIST", arguments);
            return false;
        }
        AgentAccess[] aList = getAgentAccessList();
        AgentAccess newAccess = new AgentAccess(agentName, database, dbLogin, dbPassword);

        for (int i = 0; i < aList.length; i++)
        {
            if (aList[i] != null && agentName.equalsIgnoreCase( aList[i].getAgentName()))
            {
                aList[i] = newAccess;
                break;
            }
        }
        return true;
    }

    public boolean deleteAgentAccess(String agentName)
    {
        if (getAgentAccess(agentName) == null)
        {
            Object[] arguments = {m_Username, agentName};

            m_Why =
                new LocalizedErrorMessage("USER_NO_ACCESS_TO_AGENT",
                    arguments);
            Log.write("User.deleteAgentAccess: " + m_Why.getDefaultError());
            return false;
        }
        AgentAccess[] newAccessList = null;
        AgentAccess[] aList = getAgentAccessList();

        if (aList == null)
        {
            Object[] arguments = {m_Username};

            m_Why =
                new LocalizedErrorMessage("USER_EMPTY_ACCESS_LIST",
                    arguments);
            Log.write("User.deleteAgentAccess: " + m_Why.getDefaultError());
            return false;
        }
        int numAccess = (aList.length - 1);

        newAccessList = new AgentAccess[numAccess];
        int i = 0;

        for (int j = 0; i < numAccess && j <= numAccess; j++)
        {
            if (aList[j] == null || !agentName.equalsIgnoreCase( aList[j].getAgentName()))
            {
                newAccessList[i] = aList[j];
                i++;
            }
        }
        setAgentAccessList(newAccessList);
        return true;
    }

    @Override
    public String toString(){
        return getUsername();
    }
    
   /**
    *  Clone this person, including copies of the historical password list
    *  and of the agent access list.
    */
    @Override
    public Object clone(){
      try{
         User o = (User)super.clone();
         if (m_HistPws != null) o.m_HistPws = (Vector)m_HistPws.clone(); // copy of the history pwd list.   
         if (m_AgentAccessList != null) {
        	 o.m_AgentAccessList = m_AgentAccessList.clone();
        	 for (int i=0; i<m_AgentAccessList.length; i++) {
	        	if (m_AgentAccessList[i] != null)
	        		o.m_AgentAccessList[i] = (AgentAccess)m_AgentAccessList[i].clone();
        	 }
         } 
         return o;
      }catch(CloneNotSupportedException e){
         throw new InternalError(e.toString());
      }
   }
}
