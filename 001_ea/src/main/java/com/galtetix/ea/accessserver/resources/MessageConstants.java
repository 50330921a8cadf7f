/*
 * Interface fields are implicitly public static final, so these act as shared constants.
 */
package com.galtetix.ea.accessserver.resources;

public interface MessageConstants
{
    final static String EMPTY_STRING    = "";

    final static String ZERO           = "0";

    final static String ONE             = "1";

}
