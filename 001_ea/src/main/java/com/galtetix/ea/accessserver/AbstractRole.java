/*
 * Represents a named role with a set of integer operation codes it may perform, checked by binary
 * search in isOpPermitted.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Utilities;

import java.util.Arrays;

public abstract class AbstractRole {

    private String m_Name;
    private int[] m_Ops;
    public AbstractRole(String name, int[] ops)
    {
        Utilities.dmAssert(name);

        m_Name = name;
        m_Ops = ops;
        if (m_Ops != null) {
            // Sorting the caller's array in place lets binarySearch work; a null array means no
            // operation is permitted.
            Arrays.sort(m_Ops);
        }
    }

    public String getName()
    {
        return m_Name;
    }

    protected boolean isOpPermitted(int op)
    {
        boolean rtn = false;
        if (m_Ops != null) {
            rtn = (Arrays.binarySearch(m_Ops, op) >= 0);
        }
        return rtn;
    }
}
