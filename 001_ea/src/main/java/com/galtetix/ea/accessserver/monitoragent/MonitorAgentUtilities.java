/*
 * Builds and edits the locator string that names a database and user, plus host and instance for
 * platform 2, as fields wrapped in a separator character. generateMDLocator picks the layout by
 * platform number and calls makeMDLocator once per field, passing each call the previous result.
 * makeMDLocator splits that result on its first character, replaces one field and rejoins the
 * fields with a separator that appears in none of the values. Bad field numbers, malformed input
 * and unlisted platforms raise LocalizedException.
 */
package com.galtetix.ea.accessserver.monitoragent;

import com.galtetix.ea.accessserver.LocalizedException;

public class MonitorAgentUtilities {
   
  // Field numbers: 0 = user, 1 = database, 2 = instance, 3 = host
  public static String generateMDLocator(int p_DBPlatformID, String p_Host, String p_Instance, String p_DBId, 
      String p_DBUser, String p_AgentName) throws Exception {
    
    String md_locator;
    switch (p_DBPlatformID) {
      // Fields go in host, instance, database, user order; with host h, instance i, database d and
      // user u the result grows from !h!!!! to !h!i!!! to !h!i!d!! and ends as !h!i!d!u!.
      case 2:
        md_locator = null;
        md_locator = makeMDLocator(md_locator, p_DBPlatformID, 3, p_Host, p_AgentName);
        md_locator = makeMDLocator(md_locator, p_DBPlatformID, 2, p_Instance, p_AgentName);
        md_locator = makeMDLocator(md_locator, p_DBPlatformID, 1, p_DBId, p_AgentName);
        md_locator = makeMDLocator(md_locator, p_DBPlatformID, 0, p_DBUser, p_AgentName);
        break;
      // These platforms get an empty locator and never reach makeMDLocator, so 24 works here even
      // though makeMDLocator does not accept it.
      case 3:
      case 6:
      case 8:
      case 24:
        md_locator = "";
        break;
      // Any platform that makeMDLocator does not list, such as 13, throws
      // MD_LOCATOR_WRONG_DATABASE on the first call.
      default:
        md_locator = null;
        md_locator = makeMDLocator(md_locator, p_DBPlatformID, 1, p_DBId, p_AgentName);
        md_locator = makeMDLocator(md_locator, p_DBPlatformID, 0, p_DBUser, p_AgentName);
    }

   return md_locator;
    
  }
  
  /**
   * Returns p_MDLocator with field p_Field set to p_Value; a null or empty locator starts every
   * field empty, and a null value leaves the field as parsed.
   */
  private static String makeMDLocator( String p_MDLocator, int p_DBType, int p_Field, String p_Value,
      String p_AgentName) throws Exception {
    String md = "";
    String value_dbid = "";
    String value_dbuser = "";
    String value_dbinstance = "";
    String value_dbmachine = "";
    char separator;
    int i, j;
    int i1,i2,i3,i4,i5;
    switch(p_DBType) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
        // database and user fields only
        if((p_Field != 1) && 
           (p_Field != 0))
           throw new LocalizedException("MD_LOCATOR_WRONG_FIELD", new Object[] { p_AgentName, new Integer(p_Field) });
        i1 = -1;
        i2 = -1;
        // The locator's first character is its separator, and the next two occurrences close the
        // database and user fields; finding fewer than that throws MD_LOCATOR_WRONG_FORMAT.
        if(p_MDLocator != null && p_MDLocator.length() > 0) {
           separator = p_MDLocator.charAt(0);
           i1 = 0;
           i2 = p_MDLocator.indexOf(separator, i1+1);
           j = p_MDLocator.indexOf(separator, i2+1);
           if(i1 == -1 || i2 == -1 || j == -1)
           throw new LocalizedException("MD_LOCATOR_WRONG_FORMAT", new Object[] { p_AgentName });
           value_dbid = p_MDLocator.substring(i1+1, i2);
           value_dbuser = p_MDLocator.substring(i2+1, j);
        }
        if(p_Value != null) {
           if(p_Field == 1)
              value_dbid = p_Value;
           else
           if(p_Field == 0)
              value_dbuser = p_Value;
        }
        // Tries ! and then each following character, at most 256 of them, until one appears in
        // neither value; with database a!b the ! is skipped and a double quote is used.
        separator = '!';
        // up to 256 tries to find a suitable separator character
        for (i = 0; i < 256; i++) {
          // increment until we find a character not used in the DB or the USER.
          if(value_dbid.indexOf(separator) == -1 && value_dbuser.indexOf(separator) == -1) {
            break;
          } else {
            separator++;
          }
        }
        // For database db1 and user u1 this gives !db1!u1!, so a later call can split it again by
        // its first character.
        md = separator + value_dbid + separator + value_dbuser + separator;
        break;
      case 3:
      case 6:
      case 8:
        md="";
        break;
      case 2:
        // host, instance, database and user fields
        if(p_Field != 3 && p_Field != 1 && p_Field != 0 && p_Field != 2)
          throw new LocalizedException("MD_LOCATOR_WRONG_FIELD", new Object[] { p_AgentName, new Integer(p_Field) });
        i1 = -1;
        i2 = -1;
        i3 = -1;
        i4 = -1;
        i5 = -1;
        // Same parsing, but with four fields between five separators: host, instance, database,
        // user.
        if(p_MDLocator != null && p_MDLocator.length() > 0) {
           separator = p_MDLocator.charAt(0);
           i1 = 0;
           i2 = p_MDLocator.indexOf(separator, i1+1);
           i3 = p_MDLocator.indexOf(separator, i2+1);
           i4 = p_MDLocator.indexOf(separator, i3+1);
           i5 = p_MDLocator.indexOf(separator, i4+1);
           if(i1 == -1 || i2 == -1 || i3 == -1 || i4 == -1 || i5 == -1)
              throw new LocalizedException("MD_LOCATOR_WRONG_FORMAT", new Object[] { p_AgentName });
           value_dbmachine = p_MDLocator.substring(i1+1, i2);
           value_dbinstance = p_MDLocator.substring(i2+1, i3);
           value_dbid = p_MDLocator.substring(i3+1, i4);
           value_dbuser = p_MDLocator.substring(i4+1, i5);
        }
        if(p_Value != null) {
           switch(p_Field) {
              case 3:
                 value_dbmachine = p_Value;
                 break;
              case 2:
                 value_dbinstance = p_Value;
                 break;
              case 1:
                 value_dbid = p_Value;
                 break;
              case 0:
                 value_dbuser = p_Value;
                 break;
           }
        }
        separator = '!';
        for( i = 0; i < 256; i++ ) {
          // loop until we find a character that is not part of any of the name fields.
          if( value_dbmachine.indexOf(separator) == -1 && 
              value_dbinstance.indexOf(separator) == -1 &&
              value_dbid.indexOf(separator) == -1 &&
              value_dbuser.indexOf(separator) == -1 ) {
            break;
          } else {
            separator++;
          }
        }
        md = separator + value_dbmachine + separator + value_dbinstance + separator + value_dbid + separator + value_dbuser + separator;
    
        break;
      default:
        throw new LocalizedException("MD_LOCATOR_WRONG_DATABASE", new Object[] { p_AgentName });
    }
    return md;
  }
  
}
