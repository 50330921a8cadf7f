package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditImageIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * UserPolicy controls attributes effecting the security policy
 * for the application.
 * Most of the attributes have on and off properties.  Some also
 * support string and integer values please refer to the getSetting
 * method for more details.
 */
public class UserPolicy implements AuditImageIF, Cloneable, Serializable {
	/**
	 * Must stay fixed because the policy file holds a serialized UserPolicy. A changed value makes
	 * load throw InvalidClassException, which checkFile reports as POLICY_INVALID_FILE.
	 */
	private static final long serialVersionUID = -8845281034837115124L;
	//next two in combination enforce complex passwords, actual values are stored in MIN_PASSWORD_LEN and MIN_PASSWORD_ALPHA
	public static final byte COMPLEX_PASSWORDS 			= 0;	//boolean value
	public static final byte MIN_PASSWORD_LEN 			= 1;	// number 0..30
	public static final byte MIN_PASSWORD_ALPHA 		= 2;	// number 0..30
	public static final byte MIN_PASSWORD_NONALPHA 		= 3;	// number 0..30
	
	public static final byte PASSWORD_HISTORY  			= 4;	//prevent password reuse, related value (num) is NUM_PASSWORD_HISTORY
	public static final byte NUM_PASSWORD_HISTORY 		= 5;	// number of unique passwords (if HistoryOfPasswords)
	public static final byte LOCK_ON_FAILED_LOGINS		= 6;	//boolean value
	public static final byte NUM_FAILURES_BEFORE_LOCK	= 7;	//value 1 to 100 specifies number of failed logins time account will be revoked.
	public static final byte PASSWORD_EXPIRY			= 8;	//boolean value
	public static final byte MAX_PASSWORD_AGE			= 9;	//value 1 to 999 number of days before password is changed.
	public static final byte NEW_ACCOUNT_EXPIRY			= 10;	//boolean value
	public static final byte MAX_NEW_ACCOUNT_AGE		= 11;	//value 1 to 999 number of days time account will expire if not used.
	public static final byte SHOW_LOGIN_FAILURES		= 12;	//bolean value show number of failed logins
	public static final byte SHOW_LAST_LOGIN			= 13;	//boolean value show time/date of last succesful login
	
	public static final byte AUDIT						= 14;	//boolean if auditing is turned on.
	public static final byte AUDIT_USER_EVENTS			= 15;
	public static final byte AUDIT_AGENT_EVENTS			= 16;
	public static final byte AUDIT_POLICY_EVENTS		= 17;
	public static final byte AUDIT_GENERAL_EVENTS		= 18;
	
	/**
	 * The IDs above are indexes into m_Policies. NUM_POLICY must stay one past the last ID,
	 * because the constructor fills every index and formatPolicyChangeDetails walks
	 * 0..NUM_POLICY-1.
	 */
	public static final byte NUM_POLICY					= 19;	//total number of policies for iteration.

	/**
	 * Relative path, resolved against FileUtil.getWorkingDir() the first time getCurrentFile is
	 * called.
	 */
	private static final String SAVEFILENAME = "data" + File.separator + "UserPolicy";
	private static UserPolicy m_CurrentPolicy = null;
	private static File m_CurrentFile = null;
	/**
	 * Modification time of the policy file at the last load or save. isCurrentPolicyStaled
	 * compares against it to notice writes made elsewhere.
	 */
	private static long m_CurrentFileTime;
	private UserPolicySetting[]	m_Policies;
	/**
	 * Transient, so a policy read back by load has m_IsNew false: deserialization does not run the
	 * constructor and the field keeps its default.
	 */
	private transient boolean	m_IsNew;	//new UserPolicy, not yet saved
	
	/**
	 * Defaults used when no policy file exists. Every index 0..NUM_POLICY-1 must be filled, since
	 * callers dereference getSetting results without null checks.
	 */
	public UserPolicy() {
		m_Policies = new UserPolicySetting[NUM_POLICY];
		m_Policies[COMPLEX_PASSWORDS] 			= (new UserPolicySetting(COMPLEX_PASSWORDS, "", true));
		m_Policies[MIN_PASSWORD_LEN] 			= (new UserPolicySetting(MIN_PASSWORD_LEN, "", 6, 0, 30));
		m_Policies[MIN_PASSWORD_ALPHA] 			= (new UserPolicySetting(MIN_PASSWORD_ALPHA, "", 2, 0, 30));
		m_Policies[MIN_PASSWORD_NONALPHA] 		= (new UserPolicySetting(MIN_PASSWORD_NONALPHA, "", 2, 0, 30));
		m_Policies[PASSWORD_HISTORY]  			= (new UserPolicySetting(PASSWORD_HISTORY, "", true));
		m_Policies[NUM_PASSWORD_HISTORY] 		= (new UserPolicySetting(NUM_PASSWORD_HISTORY, "", 5, 1, 12));
		m_Policies[LOCK_ON_FAILED_LOGINS]		= (new UserPolicySetting(LOCK_ON_FAILED_LOGINS, "", true));
		m_Policies[NUM_FAILURES_BEFORE_LOCK]	= (new UserPolicySetting(NUM_FAILURES_BEFORE_LOCK, "", 3, 1, 100));
		m_Policies[PASSWORD_EXPIRY]				= (new UserPolicySetting(PASSWORD_EXPIRY, "", true));
		m_Policies[MAX_PASSWORD_AGE]			= (new UserPolicySetting(MAX_PASSWORD_AGE, "", 90, 1, 999));
		m_Policies[NEW_ACCOUNT_EXPIRY]			= (new UserPolicySetting(NEW_ACCOUNT_EXPIRY, "", true));
		m_Policies[MAX_NEW_ACCOUNT_AGE]			= (new UserPolicySetting(MAX_NEW_ACCOUNT_AGE, "", 15, 1, 999));
		m_Policies[SHOW_LOGIN_FAILURES]			= (new UserPolicySetting(SHOW_LOGIN_FAILURES, "", true));
		m_Policies[SHOW_LAST_LOGIN]				= (new UserPolicySetting(SHOW_LAST_LOGIN, "", true));
	
		// Auditing as a whole starts off, while each event category starts on.
		m_Policies[AUDIT]						= (new UserPolicySetting(AUDIT, "", false));
		m_Policies[AUDIT_USER_EVENTS]			= (new UserPolicySetting(AUDIT_USER_EVENTS, "", true));
		m_Policies[AUDIT_AGENT_EVENTS]			= (new UserPolicySetting(AUDIT_AGENT_EVENTS, "", true));
		m_Policies[AUDIT_POLICY_EVENTS]			= (new UserPolicySetting(AUDIT_POLICY_EVENTS, "", true));
		m_Policies[AUDIT_GENERAL_EVENTS]		= (new UserPolicySetting(AUDIT_GENERAL_EVENTS, "", true));
		m_IsNew = true;
	}

    /**
     * isCurrentPolicyStaled()
     * This method is used to check if the current UserPolicy has been updated since 
     * it was first loaded. 
     * 
     * @return true if the current UserPolicy has been updated
     *         false if the current UserPolicy has not been updated
     */
	public static boolean isCurrentPolicyStaled() {
        // 1. Check if it haven't been loaded into the memory, or
        // 2. It is loaded, but loaded before the file modified time.
        if(m_CurrentPolicy == null || 
           m_CurrentFileTime < getCurrentFile().lastModified()) {
            // if one of above two condition is true,means that the
            // current Policy is staled.
            return true;
        }

        // If the file was deleted, lastModified() returns 0, so a policy already in memory is not
        // treated as stale.
        return false; // The current Policy is alive well.
    }

	/**
	 * Reloads the current policy only when it is stale. If no file exists, m_CurrentPolicy is left
	 * as it was (possibly null) and true is still returned. Every failure is rethrown as a
	 * UserPolicyException carrying a message key.
	 */
	public static boolean checkFile() throws IOException, UserPolicyException {
        if(isCurrentPolicyStaled()) {
            try {
                File policyFile = getCurrentFile();
                if (policyFile.exists()) {
                    m_CurrentPolicy = load(getCurrentFilePath());
                    // Read after the load completes, so the next staleness check compares against
                    // the copy just read.
                    m_CurrentFileTime = getCurrentFile().lastModified();
                }
            } 
            catch (FileNotFoundException e) {
                throw new UserPolicyException("POLICY_FILE_NOT_FOUND", e.getMessage());	
            } 
            catch (SecurityException e) {
                throw new UserPolicyException("POLICY_SECURITY_EXCEPTION", e.getMessage());			
            }
            catch (InvalidClassException e) {
                throw new UserPolicyException("POLICY_INVALID_FILE", e.getMessage());
            } 
            catch (IOException e) {
                throw new UserPolicyException("POLICY_UNABLE_TO_READ_FILE", e.getMessage());
            } catch(Exception e){
                throw new UserPolicyException(e.toString());
            }
        }
        return true;
    }

	/**
	 * Copies the array and clones each setting, so editing the copy leaves this policy unchanged.
	 * A shallow setting clone is enough because its fields are primitives and a String.
	 */
	public Object clone() {
		try {
			UserPolicy o = (UserPolicy) super.clone();
			o.m_Policies = m_Policies.clone();
			for (int i = 0; i < m_Policies.length; i++) {
				o.m_Policies[i] = (UserPolicySetting) m_Policies[i].clone();
			}
			return o;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * The File is resolved once and cached; later changes to the working directory are not picked
	 * up.
	 */
	private static File getCurrentFile() {
		if (m_CurrentFile == null) {
			m_CurrentFile = new File(FileUtil.getWorkingDir(), SAVEFILENAME);
		}
		return m_CurrentFile;		
	}

	private static String getCurrentFilePath() {
		return getCurrentFile().getPath();
	}

	/**
	 * Never returns null. If loading fails or no file exists, a default policy (isNew true)
	 * becomes the current one. Load failures are only logged.
	 */
	public static UserPolicy getCurrentPolicy() {
		try {
            checkFile();
		} catch (Exception e) {
			Log.write("Exception in UserPolicy->getCurrentPolicy:", e);
		}
		
		if (m_CurrentPolicy == null) {
			m_CurrentPolicy = new UserPolicy();
		}
		return m_CurrentPolicy;
	}

	/**
	 * Get Specific Policy setting.
	 * @param ID Policy ID
	 * @return UserPolicySetting, may be null
	 */
	public UserPolicySetting getSetting(byte ID) {
		// An ID outside 0..NUM_POLICY-1, including a negative byte, is logged and yields null.
		try {
			return m_Policies[ID];
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.write("Exception in UserPolicy->getSetting:", e);
		}
		return null;
	}

	/**
	 * Return if this is a new UserPolicy(before Save)
	 * @return true if it is a new policy
	 */ 
	public boolean isNew() {
		return m_IsNew;
	}

	/**
	 * The stream is closed even when reading fails, and close errors are ignored. Throws
	 * FileNotFoundException when the file is missing.
	 */
	public static UserPolicy load(String filename) throws Exception {
		ObjectInputStream	ois = null;
		FileInputStream		fis = null;
		UserPolicy			o = null;
		
		try {
			fis = new FileInputStream(filename);
			ois = new	ObjectInputStream( fis );	
			o = (UserPolicy) ois.readObject();
		} finally {
			if(	ois != null) {
				try {ois.close();} catch (IOException e){};
			} else if (fis != null) {
				try {fis.close();} catch (IOException e){};
			}			
		}
		return o;
	}

	/**
	 * Save the UserPolicy to file
	 * @param filename File to which the UserPolicy was saved
	 * @return true
	 * @throws Exception if there is an I/O Error
	 */
	public boolean save(String filename) throws Exception {
		ObjectOutputStream	oos = null;
		
		try {
			oos = new	ObjectOutputStream( new FileOutputStream(filename));	
			oos.writeObject(this);			
			oos.close();
		} finally {
			if(	oos != null) {
				try {oos.flush();} catch (IOException e){};
				try {oos.close();} catch (IOException e){};
			}		
		}
		// Reached only when writeObject did not throw, so a failed write leaves m_IsNew as it was.
		if (m_IsNew) {
			m_IsNew = false;
		}
		return true;
	}

	/**
	 * Writes exactly one audit record describing the change (301, 302 or 303), then saves, then
	 * writes a 304 record with the outcome. The before image is read from disk, not from
	 * m_CurrentPolicy.
	 */
	public static boolean saveCurrentPolicy(User user) throws Exception {
		boolean rc = false;
		UserPolicy before = null;
		String username = null;
		if (user != null) {
			username = user.getUsername();
		}
		// Ensures m_CurrentPolicy is non-null before its settings are read below.
		getCurrentPolicy();

		try {
			File policyFile = getCurrentFile();
			if (policyFile.exists()) {
				// A missing or unreadable file leaves before null. The checks below treat that the
				// same as auditing having been off.
				before = load(getCurrentFilePath());
			}
		} catch (Exception e) {
			Log.write("Exception in UserPolicy->saveCurrentPolicy:", e);			
			before = null;
		}

		AuditLog auditLog = AuditLog.getCurrentLog();
		boolean audit = m_CurrentPolicy.getSetting(UserPolicy.AUDIT).getBoolValue();
		// The log's enabled state follows the new AUDIT value before any of the records below are
		// written.
		auditLog.setLogEnabled(audit);
		boolean logChanged = false;
		// 302 covers on to off and 301 covers off (or no earlier file) to on. The two are
		// exclusive, so 303 is written only when neither applies.
		if ((before != null &&  before.getSetting(UserPolicy.AUDIT).getBoolValue()) && m_CurrentPolicy.getSetting(UserPolicy.AUDIT).getBoolValue() == false) {
			//where audit turned off add audit record
			AuditLog.write(AuditEventIF.AUDIT_POLICY_LOGGING_OFF, Utilities.getOSUserName(), username, "", "", before, m_CurrentPolicy);
			logChanged = true;
			
		}
		if ((m_CurrentPolicy.getSetting(UserPolicy.AUDIT).getBoolValue()) && ( before == null || before.getSetting(UserPolicy.AUDIT).getBoolValue() == false)) {
			//where audit turned on add audit record
			AuditLog.write(AuditEventIF.AUDIT_POLICY_LOGGING_ON, Utilities.getOSUserName(), username, "", "", before, m_CurrentPolicy);			
			logChanged = true;
		}
		
		//Where a change in policy then add a policy change event.
		if (!logChanged) {
			AuditLog.write(AuditEventIF.AUDIT_POLICY_MODIFY_LOG_OPTION, Utilities.getOSUserName(), username, "", "",  before, m_CurrentPolicy);			
		}
		try {
			rc = m_CurrentPolicy.save(getCurrentFilePath());
			// Records the time of this save so the next checkFile does not reload the policy just
			// written.
			m_CurrentFileTime = getCurrentFile().lastModified();
		} finally {
			// Runs even if save threw. In that case rc is still false, so the failure variant of
			// 304 is recorded.
			if (rc) { 
				AuditLog.write(AuditEventIF.AUDIT_POLICY_SECURITY_CHANGED, Utilities.getOSUserName(), username, "", AuditEventIF.AUID_POLICY_WRITE_SUCCESS,  null, null);			
			} else {
				AuditLog.write(AuditEventIF.AUDIT_POLICY_SECURITY_CHANGED, Utilities.getOSUserName(), username, "", AuditEventIF.AUID_POLICY_WRITE_FAILED,  null, null);			
			}
		}
		
		return rc;
	}

	/**
	 * Returns null on any failure, including a missing file.
	 */
	public static UserPolicy loadBeforeImg() {
		UserPolicy before;
		try {
			before = load(getCurrentFilePath());
		} catch (Exception e) {
			Log.write("Exception in UserPolicy->loadbeforeImg:", e);			
			before = null;
		}
		return before;
	}

	/**
	 * Replaces the in-memory policy without saving it or updating m_CurrentFileTime. Passing null
	 * makes the next getCurrentPolicy reload the file or fall back to defaults.
	 */
	public static void setCurrentPolicy(UserPolicy o) {
		m_CurrentPolicy = o;
	}

	/**
	 * checkPwdComplexityPolicy
	 * This method is used to confirms that a password meets
	 * the complex password policy.
	 *
	 *
	 * @param newPwd the pwd to be checked
	 * @exception UserPolicyException if newPwd does not  meet 
	 *		                          the complex password policy 
	 *
	 */
	public void checkPwdComplexityPolicy(String newPwd) throws UserPolicyException {
		// Under either LDAP mode all checks are skipped, including the null check.
		ConnectionManager connMgr = ConnectionManager.getInstance();

        /**
         * if we are using LDAP for authentication,
         * skip this validation routine.
         */
        if( (connMgr.isLDAPAuthAndPersistence()) || (connMgr.isAuthOnlyASLDAP()) )
            return;

		if (newPwd == null)
			throw new UserPolicyException("PASSWORD_NOT_NULL");

		boolean pwdComplexityPolicy = getSetting(UserPolicy.COMPLEX_PASSWORDS).getBoolValue();
 		if (pwdComplexityPolicy == false)
			return;	// there is no password complexity policy, user can set the password to any value
		int minLen = 	   getSetting(UserPolicy.MIN_PASSWORD_LEN).getIntValue();
		int minAlpha = 	   getSetting(UserPolicy.MIN_PASSWORD_ALPHA).getIntValue();
		int minNonAlpha = getSetting(UserPolicy.MIN_PASSWORD_NONALPHA).getIntValue();
		// Length counts UTF-16 chars. The three minimums are independent (each 0..30), so minLen
		// may be smaller than minAlpha + minNonAlpha.
		if (newPwd.length() < minLen)
			throw new UserPolicyException("PASSWORD_COMPLEXITY", new Object[]{Integer.toString(minLen), Integer.toString(minAlpha), Integer.toString(minNonAlpha)});
		else {
			char [] pwdChar = newPwd.toCharArray();
			int numAlpha =0;
			int numNonAlpha =0;
			for (int i=0; i<pwdChar.length; i++) {
				// Every non-letter counts as non-alpha: digits, spaces and punctuation. For
				// example, "abc12!" has 3 alpha and 3 non-alpha chars with length 6, which passes
				// the defaults 6/2/2.
				if (Character.isLetter(pwdChar[i]))
					numAlpha++;
				else
					numNonAlpha++;
			}
			if (numAlpha < minAlpha  ||
				numNonAlpha < minNonAlpha)
				throw new UserPolicyException("PASSWORD_COMPLEXITY", new Object[]{Integer.toString(minLen), Integer.toString(minAlpha), Integer.toString(minNonAlpha)});
		}
	}

	/**
	 * formatPolicyChangeDetails
	 * This method is used to format the difference between 2 User 
	 * policies into readable html.
	 * 
	 * @param before User Policy before the change
	 * @param after User Policy after the change
	 * @return formatted Pllicy differences suitable for display or recording
	 */ 
	public static String formatPolicyChangeDetails(UserPolicy before, UserPolicy after) {
		// after must be non-null unless both are null. When before is null, every value of after
		// is listed.
		if (before == null && after == null) {
			return "";		// all null so no data
		}
		String br = "<br>";		// new line break
		String colon = ": ";	// keep it simple 
		StringBuffer s1, s2;
		if (before == null) {
			s1 = new StringBuffer("");	//user added so use after object.
			s2 = new StringBuffer("<p><u>Values</u>");
			for (byte i = 0; i < UserPolicy.NUM_POLICY; i++) {
				s2.append(br); s2.append(after.getSetting(i).getText()); s2.append(colon); s2.append(after.getSetting(i));		
			}			
		} else {
			s1 = new StringBuffer("<p><u>Before</u>");
			s2 = new StringBuffer("<p><u>After</u>");
			for (byte i = 0; i < UserPolicy.NUM_POLICY; i++) {
				// Only settings that differ by equals are listed. If nothing changed, just the
				// Before and After headings are returned.
				if (!before.getSetting(i).equals(after.getSetting(i))) {
					s1.append(br); s1.append(before.getSetting(i).getText()); s1.append(colon); s1.append(before.getSetting(i));		
					s2.append(br); s2.append(after.getSetting(i).getText());  s2.append(colon); s2.append(after.getSetting(i));		
				}
			}			
		}
		
		return s1.append(s2).toString();
	}
	
}
