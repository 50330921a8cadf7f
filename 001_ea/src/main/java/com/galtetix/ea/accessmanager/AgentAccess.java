package com.galtetix.ea.accessmanager;

import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.common.PasswordUtils;

import java.io.Serializable;

/**
 * This class is used to display the database configuration for accessing the Agent, which is
 * used in the User Administration. A User Account have a list of DB Access that containing
 * the Agent Name, Database used to replicate, Agent User Name, Agent User Password and Time
 * out.
 *
 * @see User
 *
 */
public class AgentAccess implements Serializable, Cloneable
{
    /**
     * The timeout is in milliseconds (180000 / 60000 = 3 minutes). setTimeoutValue stores any int
     * without a range check.
     */
    private static final long serialVersionUID = 7672948305638463215L;
    private String m_AgentName = new String();
	private String m_Database = new String();
	private String m_DBLogin = new String();
	private String m_DBPassword = new String();
	private int m_TimeoutValue = 180000; // Default 3 minutes

	private String m_MutatedKey;
	private int m_RotateNumber;

	/**
	 * getNumberOfEvents and getDirectionFlag bring back these defaults (500 and 1) when they find
	 * 0 or null, so keep both places in step.
	 */
	private int m_NumberOfEvents = 500;
	private Byte m_DirectionFlag = new Byte((byte)1);

    private boolean m_IsEnterPwRequired;
    private boolean m_IsShowParmsAllowed;
    private boolean m_IsEditParmsDisallowed;
    private boolean m_IsSaveParmsDisallowed;

    /**
     * Transient, so this is null after deserialization. Nothing in this class assigns it.
     */
    private transient String m_Why;
	
	/**
	 * Transient: a newly constructed object starts as new, but one read back by deserialization
	 * gets false, because field initializers do not run then.
	 */
	private transient boolean m_IsNew = true;
        
        /**
         * Public and settable by callers directly. Only the four- and six-argument constructors
         * set DES; the no-argument constructor leaves it at 0. getDBLogin, getDBPassword and
         * upgradeEncryption may change it.
         */
        public short encryptionLevel;

    /**
     * Creates an empty AgentAccess without mutatedkey and rotatenumber fields
     */
	public AgentAccess()
	{
	}
	
    /**
     * Creates an AgentAccess instance without mutatedkey and rotatenumber fields.  
     * 
     * @param agentName name of the agent to access.
     * @param database database to access.
     * @param dbLogin login name of the user to access.
     * @param dbPassword password of the user to access.
     */
	public AgentAccess( String agentName,
					    String database,
					    String dbLogin,
					    String dbPassword )
	{
            this();
            setAgentName( agentName );
            setDatabase( database );
            setDBLogin( dbLogin );
            setDBPassword( dbPassword );
            encryptionLevel = Encryptor.DES_ENCRYPTION;
	}

	/**
	 * 	Creates an AgentAccess instance, with additional parameters.
	 */
	public AgentAccess( String agentName,
					    String database,
					    String dbLogin,
					    String dbPassword,
					    int numberOfEvents,
					    Byte directionFlag )
	{
            this();
            setAgentName( agentName );
            setDatabase( database );
            setDBLogin( dbLogin );
            setDBPassword( dbPassword );
            setNumberOfEvents( numberOfEvents );
            setDirectionFlag( directionFlag );
            encryptionLevel = Encryptor.DES_ENCRYPTION;
	}

	/**
	* @return m_MutatedKey
	*/
	public String getMutatedKey()
	{
		return m_MutatedKey;
	}
	
    public int getNumberOfEvents()
    {
    	// Zero counts as unset: it is replaced by 500 and stored, so equals treats 0 and 500 as
    	// the same value.
    	if( m_NumberOfEvents == 0 )
    		m_NumberOfEvents = 500;
    	return m_NumberOfEvents;
    }

    public byte getDirectionFlag()
    {
    	// A null flag from setDirectionFlag(null) is replaced by 1 and stored. The result unboxes
    	// to a primitive byte, so equals compares values.
    	if( m_DirectionFlag == null )
    		m_DirectionFlag = new Byte( (byte)1 );
    	return m_DirectionFlag;
    }

	/**
	* @return m_RotateNumber
	*/
	public int getRotateNumber()
	{
		return m_RotateNumber;
	}
	
	/**
	* @param key mutated key.
	*/
	public void setMutatedKey( String key )
	{
		m_MutatedKey = key;
	}
	
	/**
	* @param n rotate number.
	*/
	public void setRotateNumber( int n )
	{
		m_RotateNumber = n;
	}

	public String getWhy()
	{
		return m_Why;
	}

    /**
     * 
     * @return name of the agent to access.
     */
	public String getAgentName()
	{
		return m_AgentName;
	}

    /**
     * 
     * @return name of the database to access.
     */
	public String getDatabase()
	{
		return m_Database;
	}

	/**
	 * @return the user login name.
	 */
	public String getDBLogin()
	{
            // This getter can change state. At EA level, a successful decrypt only marks the
            // object DES and leaves the stored text unchanged. A failed decrypt re-encrypts both
            // login and password. equals calls this on both objects.
            if (encryptionLevel == Encryptor.EA_ENCRYPTION) {
                try {
                    // The decrypted result is discarded; the call only tests whether the stored
                    // value can be read with the current scheme.
                    Encryptor.decodeAndDecrypt(m_DBLogin);
                    encryptionLevel = Encryptor.DES_ENCRYPTION;
                } catch (EncryptedDataException e) {
                    upgradeEncryption();
                }
            }
            return m_DBLogin;
	}

	/**
     * @return the user login password.
     */
	public String getDBPassword()
	{
            // Same check as getDBLogin, but on the password. Whichever getter runs first decides
            // the level for both fields.
            if (encryptionLevel == Encryptor.EA_ENCRYPTION) {
                try {
                    Encryptor.decodeAndDecrypt(m_DBPassword);
                    encryptionLevel = Encryptor.DES_ENCRYPTION;
                } catch (EncryptedDataException e) {
                    upgradeEncryption();
                }
            }
            return m_DBPassword;
	}
        
        public void upgradeEncryption() {
            String password = "";
            if (m_MutatedKey != null) {
                // The login is passed here while still in its old form. Re-encrypting it first
                // would hand the changed login to the password upgrade.
                password = PasswordUtils.upgradeDBPasswordEncryption(m_DBLogin, m_DBPassword, m_MutatedKey, m_RotateNumber);
            } else {
                password = Encryptor.encryptAndEncode(m_DBPassword);
            }
            setDBPassword(password);
            setDBLogin(Encryptor.encryptAndEncode(m_DBLogin));
            // Set last, so later getter calls no longer attempt the upgrade.
            encryptionLevel = Encryptor.DES_ENCRYPTION;
        }

	/**
	 * @return the timeout value in milliseconds.
	 */
	public int getTimeoutValue()
	{
		return m_TimeoutValue;
	}

    
    /**
     * 
     * @return true if enter password required, else false.
     */
    public boolean isEnterPasswordRequired()
    {
        return m_IsEnterPwRequired;
    }
    
    /**
     * @return true if show parameters allowed, else false.
     */
    public boolean isShowParametersAllowed()
    {
        return m_IsShowParmsAllowed;
    }

    /**
    *
    * @return true if edit parameters disallowed, else false.
    */
   public boolean isEditParametersDisallowed()
   {
       return m_IsEditParmsDisallowed;
   }
   
   /**
    * @return true if save parameters disallowed, else false.
    */
    public boolean isSaveParametersDisallowed()
    {
        return m_IsSaveParmsDisallowed;
    }

	/**
	 * @return true if m_IsNew, else false.
	 */
	public boolean isNew()
	{
		return m_IsNew;
	}

    /**
     * Sets the agent name
     * @param agentName name of the agent to access.
     */
	public void setAgentName( String agentName )
	{
		m_AgentName = agentName;		
	}

    /**
     * Sets the database 
     * @param database Name Database needed to access
     */
	public void setDatabase( String database )
	{
		m_Database = database;	
	}
	
	/**
     * Sets the DBLogin
	 * @param dbLogin user login name.
	 */
	public void setDBLogin( String dbLogin )
	{
		m_DBLogin = dbLogin;
	}
		
	/**
     * Sets the Password
	 * @param password password.
	 */
	public void setDBPassword( String password )
	{
		m_DBPassword = password;
	}
		
	/**
	 * Sets the password together with its mutated key and rotate number.
	 * 
	 * @param dbPassword password.
	 * @param mkey mutated key.
	 * @param srn2 rotate number.
	 */
	public void setDBPassword( String dbPassword, String mkey, int srn2)
	{
		this.setDBPassword( dbPassword );
		// mkey must not be null, because new String(null) throws NullPointerException.
		m_MutatedKey = new String(mkey);
		this.setRotateNumber( srn2 );
	}

	public void setEnterPasswordRequired( boolean f )
	{
		m_IsEnterPwRequired = f;
	}

	public void setShowParametersAllowed( boolean f )
	{
		m_IsShowParmsAllowed = f;
	}

	public void setEditParametersDisallowed( boolean f )
	{
		m_IsEditParmsDisallowed = f;
	}

	public void setSaveParametersDisallowed( boolean f )
	{
		m_IsSaveParmsDisallowed = f;
	}

	/**
	 * @param isNew
	 */
	public void setNew( boolean isNew )
	{
		m_IsNew = isNew;
	}

    /**
     * @param numberOfEvents.
     */
	public void setNumberOfEvents( int numberOfEvents )
	{
		m_NumberOfEvents = numberOfEvents;
	}
	
	/**
	 * @param directionFlag
	 */
	public void setDirectionFlag( Byte directionFlag )
	{
		m_DirectionFlag = directionFlag;
	}

	/**
	 * @param timeoutValue
	 */
	public void setTimeoutValue(int timeoutValue)
	{
		m_TimeoutValue = timeoutValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String  toString()
	{
		return( getAgentName() );
	}

	/**
	 * @return clone of this class object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Fields are copied as they are, including encryptionLevel and the transient m_IsNew and
		// m_Why. The String and Byte objects are shared, not duplicated.
		return( super.clone() );
	}

	public boolean equals( Object object )
	{
		if( object != null && object instanceof AgentAccess )
		{
			AgentAccess obj = (AgentAccess)object;
			// Agent name and database must be non-null on this object, or this throws
			// NullPointerException. Login and password go through
			// Encryptor.decryptedAndDecodedStringsEqual instead of String.equals, and reading them
			// may upgrade the encryption of either object.
			return(     
						getAgentName().equals( obj.getAgentName() )
				&&      getDatabase().equals( obj.getDatabase() )
				&&      Encryptor.decryptedAndDecodedStringsEqual(getDBLogin(), obj.getDBLogin() )
				&&      Encryptor.decryptedAndDecodedStringsEqual(getDBPassword(), obj.getDBPassword() )
				&&      getTimeoutValue() == obj.getTimeoutValue()
				&&		getNumberOfEvents() == obj.getNumberOfEvents()
				&&		getDirectionFlag() == obj.getDirectionFlag()
				&&		isEnterPasswordRequired() == obj.isEnterPasswordRequired()
		        &&      isShowParametersAllowed() == obj.isShowParametersAllowed()
		        &&      isEditParametersDisallowed() == obj.isEditParametersDisallowed()
		        &&      isSaveParametersDisallowed() == obj.isSaveParametersDisallowed()
			);
		}
		return( false );
	}
}
