/*
 * Passes a key, and optionally one parameter such as an Object array, up to LocalizedException.
 */
package com.galtetix.ea.accessserver;

public class UserPolicyException extends LocalizedException {
 
    public UserPolicyException(String key) {
        super(key);
    }

    public UserPolicyException(String key, Object parameter) {
        super(key, parameter);
    }

}
