/*
 * Print stream that splits any write longer than the limit into full limit-sized writes plus a
 * final remainder; a limit of zero or less disables splitting.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Log;

import java.io.PrintStream;

public class LimitedPrintStream extends PrintStream {
	int limit;

	public LimitedPrintStream(PrintStream out, int limit) {
		super(out);
		this.limit = limit;
	}

	public void write(byte buf[], int off, int len) {
		boolean brk = false;
		if (limit > 0 && len > limit){
			brk = true;
			if (Log.isLoggingEnabled()){
				Log.write("Break "+ len +" bytes into pieces of size " + limit + "." );
			}
			int end = off + len;
   		    int current = off;
			while (current < end){
				super.write(buf, current, limit);
				if (Log.isLoggingEnabled()){
					Log.write("Sent " + limit +" bytes.");
				}
				current += limit;
				// Loops only while another full chunk fits: 20000 bytes at limit 8192 go out as
				// 8192, 8192, then 3616; an exact multiple ends with a zero-length write.
				if (current + limit <= end){
					continue;
				} else {
					break;
				}
			}
			off = current;
			len = end - off;
		}
		super.write(buf, off, len);
		if (brk && Log.isLoggingEnabled()){
			Log.write("Sent " + len +" bytes.");
		}
		return;
	}
}
