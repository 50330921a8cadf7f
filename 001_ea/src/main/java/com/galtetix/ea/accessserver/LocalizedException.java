package com.galtetix.ea.accessserver;

/**
 * Exception carrying a localized error message.
 */
@SuppressWarnings("serial")
public class LocalizedException extends Exception {
    private LocalizedErrorMessage message;

    /**
     * Construct LocalizedException
     * @param message - LocalizedErrorMessage
     */
    public LocalizedException(LocalizedErrorMessage message){
 	   // No message is passed to Exception, so getMessage and toString are overridden to supply
 	   // it.
 	   this.message = message;
    }
    
    /**
     * Construct LocalizedException
     * @param key - exception key
     */
    public LocalizedException(String key){
  	 this.message = new LocalizedErrorMessage(key);
    }

    /**
     * Construct LocalizedException
     * @param key - exception key
     * @param parameters
     */
    public LocalizedException(String key, Object parameters){
   	 this.message = new LocalizedErrorMessage(key, parameters);
     }

    /**
     * Always the English text. Use getErrorMessage for a localized one.
     */
    public String getMessage(){
    	return message.getDefaultError();
    }
    
    public LocalizedErrorMessage getErrorMessage(){
    	return message;
    }
    
    public String toString(){
    	return message.getDefaultError();
    }
}
