package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.User;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Builds the attribute set for a user entry using the configured name, role and datastore access
 * attribute names.
 */
public class LDAPASUser extends LDAPBaseEntry {

    public LDAPASUser(String dn, User user, LDAPConfigurationInfo configInfo) throws LDAPException{
        this.dn = dn;
        oc.add("organizationalPerson");
        oc.add("person");
        oc.add("top");
        myAttrs.put(oc);
        
        String name = user.getUsername();
        
        String nameAttr = configInfo.getUserNameAttribute(); // get the configured user name attribute
        myAttrs.put(nameAttr, name);

        String roleAttr = configInfo.getUserRoleAttribute();          // get the configured role attribute
        String role = user.getRole();
        boolean manageAccess = user.isManageAccess();
        // Users who manage access are always stored with this fixed role, whatever their own role
        // is.
        if(manageAccess){
        	role = LDAPAccessDataModel.ROLE_TS_ACCESS_MANAGER;
        }
        myAttrs.put(roleAttr, role);

	    String accessAttribute = configInfo.getDatastoreAccessAttribute(); // get the configured agent access attribute
	    AgentAccess[] accessList = user.getAgentAccessList();

        // No access attribute is written when the list is null or empty.
        if(accessList == null || accessList.length <= 0 ){
        	//do nothing
        }else{
        	String accessString = null;
    	    Attribute accessValues = new BasicAttribute(accessAttribute);
            for(int i = 0; i < accessList.length; i++){
            	// A formatting failure on any entry aborts construction with an LDAPException.
            	try {
                    accessString = LDAPAttributeFormater.getAccessXMLString(accessList[i]); 
				} catch (Exception e) {
					throw new LDAPException(LDAPException.Catagory.CDC_ACCESS_MANAGER, e.getMessage());
				}
            	accessValues.add(accessString);
            }
        	myAttrs.put(accessValues);
        }
        
        //check whether the 'cn, sn' has been defined in the three customized attribute items.
        boolean hasCN = false;
        String cn = "cn";
        String sn = "sn";
        // The person object class requires cn and sn. They get the user name only if no configured
        // attribute already uses that name (case-insensitive), so a configured value is not
        // overwritten.
        if (nameAttr.equalsIgnoreCase(cn) || roleAttr.equalsIgnoreCase(cn) || accessAttribute.equalsIgnoreCase(cn)){
        	hasCN = true;
        }
        boolean hasSN = false;
        if(nameAttr.equalsIgnoreCase(sn) || roleAttr.equalsIgnoreCase(sn) || accessAttribute.equalsIgnoreCase(sn)){
        	hasSN = true;
        }
        
        //if the cn, sn has not been added, then add them, otherwise no need.
        if(!hasCN){
        	myAttrs.put(cn, name);
        }
        if(!hasSN){
        	myAttrs.put(sn, name);
        }
    }
}
