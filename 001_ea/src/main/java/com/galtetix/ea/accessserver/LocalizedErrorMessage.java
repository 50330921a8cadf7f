package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.resources.Messages;

import java.text.MessageFormat;
import java.util.Locale;

public class LocalizedErrorMessage {
    private String key;
    private Object[] parameters;
    private Locale locale;
    
    /**
     * create message from the message resources
     * @param key - id of error message
     */
    public LocalizedErrorMessage(String key){
    	this.key = key;
    	parameters = null;
    }

    /**
     * create message from the message resources with parameters
     * @param key id of error message
     * @param parameters a single parameter or an array of parameters
     */
    public LocalizedErrorMessage(String key, Object parameters){
    	this.key = key;
    	// With null, parameters stay null and the text is returned unformatted.
    	if (parameters != null){
    		// An array is kept as the parameter list itself, not copied, so later changes to it
    		// show in the message.
    		if (parameters.getClass().isArray()){
    			this.parameters = (Object[])parameters;
    		} else {
    			this.parameters = new Object[1];
    			this.parameters[0] = parameters;
    		}
    	}
    }
    
    /**
     * get Message Key
     * @return message Key
     */
    public String getKey(){
    	return key;
    }
    
	/**
	 * get message parameters
	 * @return parameters
	 */
    public Object[] getParameters(){
    	return parameters;
    }
    
    /**
     * set locale for message
     * @param locale Locale
     */
    public void setLocale(Locale locale){
    	this.locale = locale;
    }
    
    /**
     * get message error text in user language
     * @param user
     * @return message
     */
    public String getError(User user){
    	if (user != null){
    		// A user's locale replaces any stored one. Without a user, the stored locale or
    		// English is used. A null user locale becomes English in getError(Locale).
    		locale = user.getLocale();
    	} else if (locale == null){
    		locale = Locale.ENGLISH;
    	}
        return getError(locale);
    }

    /**
     * get message error text in given language
     * @param locale Locale.
     * @return message
     */
    public String getError(Locale locale){
    	// Only the local parameter falls back. The stored field is left unchanged.
    	if (locale == null){
    		locale = Locale.ENGLISH;
    	}
        if("RETURN_EMPTY_ERROR".equals(key)) {
            return ""; //$NON-NLS-1$
        }
        String msg = Messages.getString(locale, key);
        // Quotes and braces in the resource text are treated as MessageFormat syntax only when
        // parameters exist.
        if (parameters != null){
        	msg = MessageFormat.format(msg, parameters);
        }
        return msg; 
    }
    
    public String getDefaultError(){
        // Always English, ignoring any stored locale.
        String msg = Messages.getString(Locale.ENGLISH, key);
        if (parameters != null){
        	msg = MessageFormat.format(msg, parameters);
        }
        return msg; 
    }
   
}
