package com.galtetix.ea.online;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a telnet connection: telnet commands (IAC sequences) and NUL bytes are left
 * out, an escaped IAC gives the byte 255.
 */
public class TelnetInputStream extends FilterInputStream
{
	private static final int IAC = 255;
	private static final int SB = 250;
	private static final int SE = 240;
	private static final int WILL = 251;

	public TelnetInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		while (true)
		{
			int ch = in.read();
			if (ch != IAC)
			{
				if (ch != 0)
				{
					return ch;
				}
				continue;
			}
			int cmd = in.read();
			if (cmd == IAC || cmd == -1)
			{
				return cmd;
			}
			if (cmd >= WILL)
			{
				// WILL, WONT, DO and DONT carry one option byte.
				in.read();
			}
			else if (cmd == SB)
			{
				// Skip the sub negotiation up to IAC SE.
				int prev = 0;
				while ((ch = in.read()) != -1 && !(prev == IAC && ch == SE))
				{
					prev = (prev == IAC && ch == IAC) ? 0 : ch;
				}
			}
		}
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		int ch = read();
		if (ch == -1)
		{
			return -1;
		}
		b[off] = (byte)ch;
		return 1;
	}
}
