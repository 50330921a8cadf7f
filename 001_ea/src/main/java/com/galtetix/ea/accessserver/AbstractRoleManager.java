/*
 * Looks up roles by name in an array given through setRoles and answers whether a named role may
 * perform an operation code; the separate default role only supplies its name. Before setRoles is
 * called, or after it is given null, lookups find nothing and getRoleNames returns an empty array.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Utilities;

public abstract class AbstractRoleManager {

    private AbstractRole[] m_Roles;
    private AbstractRole m_DefaultRole;

    public String getDefaultRoleName()
    {
        String rtn = null;
        if (m_DefaultRole != null) {
            rtn = m_DefaultRole.getName();
        }
        return rtn;
    }

    protected AbstractRole getRole(String roleName)
    {
        AbstractRole rtn = null;
        if (m_Roles != null && roleName != null) {
            // The loop runs to the end, so with duplicate names the last match wins; a null name
            // returns null without scanning.
            for (int i = 0; i < m_Roles.length; i++) {
                if (roleName.equals(m_Roles[i].getName())) {
                    rtn = m_Roles[i];
                }
            }
        }
        return rtn;
    }

    public String[] getRoleNames()
    {
        String[] rtn;
        if (m_Roles != null) {
            rtn = new String[m_Roles.length];
            for (int i = 0; i < m_Roles.length; i++) {
                rtn[i] = m_Roles[i].getName();
            }
        }
        else {
            rtn = new String[0];
        }
        return rtn;

    }

    public boolean isOpPermittedToRole(int op, String roleName)
    {
        boolean rtn = false;
        AbstractRole role = null;

        role = getRole(roleName);
        // An unknown or null role name yields false rather than an error.
        if (role != null ) {
            rtn = role.isOpPermitted(op);
        }
        return rtn;
    }

    public boolean roleExists(String roleName)
    {
        return (getRole(roleName) != null);
    }

    public void setDefaultRole(AbstractRole defaultRole)
    {
        m_DefaultRole = defaultRole;
    }

    public void setRoles(AbstractRole[] roles)
    {
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                Utilities.dmAssert(roles[i]);
            }
        }
        m_Roles = roles;
    }

}
