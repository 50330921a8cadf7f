package com.galtetix.ea.accessmanager;

import java.io.Serializable;

/**
 * This interface is to be used as before and after images of a parameter
 * setting.
 */
public interface AuditImageIF extends Serializable
{

}
