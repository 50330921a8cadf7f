package com.galtetix.ea.accessserver;

import java.io.Serializable;

public class UserPolicySetting implements Cloneable, Serializable{
	/**
	 * Kept fixed because settings are serialized inside the UserPolicy file.
	 */
	private static final long serialVersionUID = -1437441689728108729L;
	
	//static Boolean valid Values for boolean settings
    public final static String YES = "yes";
    public final static String NO  = "no";

	//Static Type properties 
	public final static byte BOOL_TYPE = 0;
	public final static byte INT_TYPE  = 1;

	/**
	 * Must equal this setting's index in UserPolicy.m_Policies.
	 */
	private byte	  m_ID;			//ID of the policy linked to UserPolicy array index.
	private byte	  m_Type;		//Type of Setting BOOL_TYPE or INT_TYPE
	private String	  m_Text; 		//Text associated to type
	private int		  m_IntValue;	//integer value
	private boolean	  m_BoolValue;	//Boolean Value
	private int		  m_MinValue;	//minimum value
	private int 	  m_MaxValue;	//maximum value

	/**
	 * UserPolicy Setting for boolean value.
	 * @param ID Linked Id
	 * @param text Text String
	 * @param value boolean Setting
	 */
	public UserPolicySetting(byte ID, String text, boolean value) {
		m_ID = ID;
		m_Text = text;
		m_Type = BOOL_TYPE;
		m_BoolValue = value;
	}

	/**
	 * UserPolicy Setting with Integer value.
	 * @param ID Linked Id
	 * @param text Text String
	 * @param value settinf
	 * @param minValue Minimum value setting
	 * @param maxValue Maximum value setting
	 */
	public UserPolicySetting(byte ID, String text, int value, int minValue, int maxValue) {
		m_ID = ID;
		m_Text = text;
		m_Type = INT_TYPE;
		m_IntValue = value;
		m_MinValue = minValue;
		m_MaxValue = maxValue;
	}

	/**
	 * Make a shallow copy of this object.
	 */
	public Object clone() {
		try {
			// Shallow is enough: every field is a primitive or a String.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** 
	 * equals is used to check if two are Logically equal, not just
	 * the same reference.
	 *
	 * @return true if objects are equal
	 */
	public boolean equals(Object obj) {
		if (obj== null || !(obj instanceof UserPolicySetting))
			return false;
		UserPolicySetting o = (UserPolicySetting) obj;
				
		if ((m_ID != o.getID()||
			m_Type != o.getType()))
			return false;
		
		if (!m_Text.equals(o.getText()))
			return false;
		
		// Bool settings compare only the flag. Int settings also compare the bounds, so a bounds
		// change counts as a policy change.
		switch (m_Type) {
			case BOOL_TYPE:
				if (m_BoolValue != o.getBoolValue())
					return false;
				break;
			case INT_TYPE:
				if ((m_IntValue != o.getIntValue()) 
					|| (m_MinValue != o.m_MinValue) 
					|| (m_MaxValue != o.m_MaxValue)) {
					return false;
				}
				break;
		}
		return true;
	}

	/**
	 * getBooleaenValue
	 * @return boolean value for this setting
	 */
	public boolean getBoolValue() {
		switch (m_Type) {
			case BOOL_TYPE:
				return  m_BoolValue;
			case INT_TYPE:
				// An int setting reads as true when nonzero; MIN_PASSWORD_LEN 6, for example,
				// gives true.
				if (m_IntValue == 0) {
					return false;
				} else {
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * getID
	 * @return Policy ID of this policy.
	 */
	public byte getID() {
		return m_ID;
	}

	/**
	 * getIntValue
	 * @return value for this Integer setting.(if boolean setting will return 1 or 0.)
	 */
	public int getIntValue() {
		switch (m_Type) {
			case BOOL_TYPE:
				// A bool setting reads as 1 or 0.
				if (m_BoolValue == true) {
					return 1;
				} else {
					return 0;
				}				
			case INT_TYPE:
				return m_IntValue;
			default:
				return 0;
		}
	}

	/**
	 * getText
	 * @return Descriptive Text of this policy.
	 */
	public String getText() {
		return m_Text;
	}

	/**
	 * getType
	 * @return the Policy Type for this Policy.
	 */
	public byte getType() {
		return m_Type;
	}
	
	/** 
	 * set the value of the Polixy Value after validating the bounds and type.
	 * an Exception is thrown if an invalid value is attempted.
	 * @param value String Value to be managed.
	 * @throws UserPolicyException when Value is not valid for this policy.
	 */
	public void set(String value) throws UserPolicyException {
		// Stores the value only if it validates. Otherwise the value is unchanged and
		// UserPolicyException is thrown.
		validate(value, true);
	}

	/**
	 * Return String representation of UserPolicySetting
	 * @return String Version of UserPolicySetting	
	 */
	public String toString() {
		switch (m_Type) {
			case BOOL_TYPE:
				if (m_BoolValue ==true) {
					return YES;
				} else {
					return NO;
				}
			case INT_TYPE:
				return String.valueOf(m_IntValue);
			default:
				return "";
		}
	}

	/** 
	 * Validate that the Value is in the correct format for this policy
	 * does not change to policy just validates the text.
	 * @param value text to be validated
	 * @return true if value is a valid value for this type
	 */
	public boolean validate(String value) throws UserPolicyException {
		return validate(value, false);
	}

	/**
	 * Never returns false: the result is either true or an exception.
	 */
	private boolean validate(String value, boolean setOnValid) throws UserPolicyException {
		boolean rc = false;
		switch (m_Type) {
			case BOOL_TYPE:
				// Only the exact, case-sensitive strings "yes" and "no" are accepted. A null value
				// fails here.
				if (YES.equals(value)) {
					if (setOnValid) {m_BoolValue = true;}
					rc = true;
				} else if (NO.equals(value)){
					if (setOnValid) {m_BoolValue = false;}
					rc = true;
				} else {
					throw new UserPolicyException("INVALID_POLICY_VALUE", m_Text.trim());
				}
				break;
			case INT_TYPE:
				int intValue;
				try {
					// A null or non-numeric value fails here and reports the allowed range.
					intValue = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new UserPolicyException("INVALID_POLICY_RANGE", 
						new Object[] {m_Text.trim(), 
						Integer.toString(m_MinValue), 
						Integer.toString(m_MaxValue)});
				}
				// Bounds are inclusive. MAX_PASSWORD_AGE accepts 1..999, so "0" and "1000" are
				// rejected.
				if ((intValue < m_MinValue) 
					|| (intValue > m_MaxValue)) {
					throw new UserPolicyException("INVALID_POLICY_RANGE", 
						new Object[] {m_Text.trim(), 
						Integer.toString(m_MinValue), 
						Integer.toString(m_MaxValue)});
				} else {
					if (setOnValid) {m_IntValue = intValue;}
					rc = true;
				}
				break;
			default:
				throw new UserPolicyException("INVALID_POLICY_SETTING", m_Text);
		}
		return rc;
	}

    /**
     * Bypasses the type and bound checks. On an int setting the flag is stored but no getter reads
     * it.
     */
    public void setBooleanValue(boolean value){
        m_BoolValue = value;
    }
    
    /**
     * Bypasses the type and bound checks, so min/max are not enforced here.
     */
    public void setIntValue(int value){
        m_IntValue = value;
    }
}
