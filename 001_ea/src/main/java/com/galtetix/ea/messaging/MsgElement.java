/*
 * Contract for one wire value: read fills the element from a stream, and write emits it in the
 * same layout.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface MsgElement
{

	public abstract void read(DataInputStream dataIn) throws Exception;

	public abstract void write(DataOutputStream dataOut) throws Exception;

}
