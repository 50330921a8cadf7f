/*
 * Decides whether a named role may send given message types, one at a time or as a group message.
 * Four fixed roles are built once in a static block from the message-type tables, and the
 * constructor hands them to the base manager with the system administrator role as the default.
 * The administrator and operator roles receive a fresh combined array from the two static getters.
 * The system administrator passes null and overrides the check to allow any type. Both checks look
 * up the role by name through the base class and write a log line for each refusal when logging is
 * on.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.messaging.GroupMsg;
import com.galtetix.ea.messaging.MsgUnit;

public class RoleManager extends AbstractRoleManager {

	/**
	 * Results of isGroupOpPermittedToRole besides the negated type of a refused message: 0 means
	 * the role name is unknown, and 1 means every unit in the group is allowed.
	 */
	public static final int GRP_OP_INVALID_ROLE	= 0;
	public static final int GRP_OP_GRANTED		= 1;

	public static final String TS_SYSTEM_ADMINISTRATOR = "TS System Administrator";
	public static final String TS_ADMINISTRATOR = "TS Administrator";
	public static final String TS_OPERATOR = "TS Operator";
	public static final String TS_MONITOR = "TS Monitor";

	// Access level classes
	static class TsSystemAdminRole extends AbstractRole {

		public TsSystemAdminRole() {
			super(TS_SYSTEM_ADMINISTRATOR, null);
		}

		/**
		 * Overrides the check so this role allows every message type, which is why its constructor
		 * can pass null instead of a type list.
		 */
		protected boolean isOpPermitted(int op){
			return true;
		}
	}

	private static class TsAdministratorRole extends AbstractRole {

		public TsAdministratorRole() {
			super(TS_ADMINISTRATOR, getSupportedAdminMessages());
		}
	}

	private static class TsOperatorRole extends AbstractRole {

		public TsOperatorRole() {
			super(TS_OPERATOR, getSupportedOperatorMessages());
		}
	}

	private static class TsMonitorRole extends AbstractRole {

		public TsMonitorRole() {
			super(TS_MONITOR, OPS_MONITOR);
		}
	}


	// Message types only permitted to administrators
	public static final int[] OPS_ADMIN = {
		1015, 1029, 1030, 1032, 1033, 1042,
		2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2014, 2015,
		2024, 2029, 2030, 2033, 2036, 2041, 2044, 2050, 2052, 2053, 2057, 2061, 2062, 2063,
		2203, 2204, 2205, 2207, 2211,
		3006, 3009, 3011, 3012, 3015, 3016, 3018, 3019, 3020, 3021, 3022, 3023, 3024, 3025,
		3027, 3028, 3029, 3031, 3032, 3034, 3037, 3039, 3041, 3042, 3044, 3046, 3049, 3053,
		3055, 3057, 3059, 3062, 3064, 3066, 3068,
		3102, 3103, 3105, 3108, 3109, 3111, 3112, 3114, 3115, 3117, 3118, 3119, 3120, 3123,
		3125, 3128, 3133
	};

	// Message types additionally permitted to operators
	public static final int[] OPS_OPERATOR = {
		1047, 1050, 1048, 2025, 2026, 2032, 2054, 2055, 2208
	};

	// Message types permitted to every role
	public static final int[] OPS_MONITOR = {
		0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 21, 47, 48, 49, 139, 150,
		110300,
		1001, 1002, 1003, 1004, 1005, 1006, 1010, 1011, 1012, 1013, 1014, 1016, 1017, 1018,
		1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1031, 1038, 1039, 1040,
		1041, 1043, 1044, 1045, 1046, 1049, 1051, 1052,
		2001, 2016, 2017, 2018, 2019, 2020, 2021, 2022, 2023, 2027, 2028, 2031, 2034, 2035,
		2037, 2039, 2040, 2042, 2043, 2049, 2051, 2056, 2060, 2064, 2065, 2119, 2121, 2201,
		2202, 2206, 2212,
		3001, 3003, 3004, 3005, 3007, 3008, 3010, 3013, 3017, 3026, 3030, 3033, 3035, 3036,
		3038, 3040, 3043, 3045, 3047, 3048, 3050, 3051, 3052, 3054, 3056, 3058, 3061, 3063,
		3065, 3067, 3101, 3104, 3107, 3110, 3113, 3116, 3122, 3124, 3126, 3127, 3129, 3130,
		3131, 3132, 3134, 3135, 3201, 3202,
		4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 4009,
		5001, 5002, 5003, 5004, 5005, 5006, 5007, 5009, 5010,
		6000, 7000, 7001, 7002, 2209
	};

	/**
	 * Shared by every RoleManager instance; the constructor makes index 0, the system
	 * administrator role, the default.
	 */
	private static final AbstractRole[] FIXED_ROLES;

	static {
			// Static initialisers run in source order, so this block must stay below the three
			// OPS_ tables; if it were moved above them, the role constructors would read null
			// arrays.
			FIXED_ROLES = new AbstractRole[] {
					new TsSystemAdminRole(),
					new TsAdministratorRole(),
					new TsOperatorRole(),
					new TsMonitorRole()
			};
	} // static initializer

	public static int[] getSupportedAdminMessages(){
		// Returns a new array on each call, laid out as operator types, then monitor types, then
		// admin types; with 9 operator types, the monitor block starts at index 9 and the admin
		// block at 9 + OPS_MONITOR.length. Nothing sorts the result or removes duplicates.
		int[] OPS = new int[OPS_ADMIN.length + OPS_OPERATOR.length + OPS_MONITOR.length];
		System.arraycopy(OPS_OPERATOR, 0, OPS, 0, OPS_OPERATOR.length);
		System.arraycopy(OPS_MONITOR, 0, OPS, OPS_OPERATOR.length, OPS_MONITOR.length);
		System.arraycopy(OPS_ADMIN, 0, OPS, OPS_OPERATOR.length + OPS_MONITOR.length, OPS_ADMIN.length);
		return OPS;
	}

	public static int[] getSupportedOperatorMessages(){
		// Same layout as the admin list without its last block: operator types at indexes 0 to 8,
		// with the monitor types after them.
		int[] OPS = new int[OPS_OPERATOR.length + OPS_MONITOR.length];
		System.arraycopy(OPS_OPERATOR, 0, OPS, 0, OPS_OPERATOR.length);
		System.arraycopy(OPS_MONITOR, 0, OPS, OPS_OPERATOR.length, OPS_MONITOR.length);
		return OPS;
	}

	//Default constructor
	public RoleManager() {
		super();
		setRoles(FIXED_ROLES);
		setDefaultRole(FIXED_ROLES[0]);
	}

	/**
	 *  Checks if this role supports a GroupMesssage
	 */
	public int isGroupOpPermittedToRole(GroupMsg grpMsg, String role) throws Exception{
		// Starts as granted, so a group that is empty or whose units all pass returns 1.
		int rtn = GRP_OP_GRANTED;
		AbstractRole roleObj = getRole(role);
		if (roleObj != null){
			//Get message units and loop through them
			MsgUnit[] list = grpMsg.getMsgUnits();
			// The loop is bounded by the reported message count, not by the array length; a count
			// larger than the array makes the indexing throw.
			int listLen = grpMsg.getMsgCount();
			int msgId;
			//the first message the role may not use is reported as its negated type
			for(int i = 0; i < listLen; i++){
				msgId = list[i].getMsgHeader().msgType;
				if (!roleObj.isOpPermitted(msgId)) {
					// Example: for units of types 2025 then 1015, if 1015 is refused the method
					// returns -1015 and stops, so any later units are not checked.
					rtn = -msgId;
					//debug message
					if (Log.isLoggingEnabled()) {
						Log.write(
								"RoleManager:Role '" + role +
								"' has no permission to message " +
								msgId + " contained in a group message.");
					}
					break;
				}
			}
		} else { //Invalid role (NULL)
			rtn = GRP_OP_INVALID_ROLE;
			//debug message
			if (Log.isLoggingEnabled()) {
				Log.write(
						"RoleManager:The role name '" +
						role +
						"' is invalid.");
			}
		}
		return rtn;
	}

	public boolean isOpPermittedToRole(int op, String role) {
		// The decision comes from the base class alone; the branches below only choose which log
		// line explains a refusal, and the returned value is never changed.
		boolean rtn = super.isOpPermittedToRole(op, role);
		if (!rtn) {
			//debug message
			if (getRole(role) == null) {
				if (Log.isLoggingEnabled()) {
					Log.write(
							"RoleManager:The role name '" +
							role +
							"' is invalid.");
				}
			} else {
				if (Log.isLoggingEnabled()) {
					Log.write(
							"RoleManager:Role '" + role +
							"' has no permission to message " +
							op + ".");
				}
			}
		}
		return rtn;
	}
}
