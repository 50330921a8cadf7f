/*
 * Console entry point: main picks a mode from the first argument, and each mode builds an
 * OnlineContext with input, output, prompt and error streams, a CommandDefinition and a node
 * handler. execute prints a banner when a prompt stream exists, then hands the scanner and
 * expression builder to the parser. Batch runs a script file, compile writes an encrypted form of
 * one, telnet serves each socket on its own thread, and no arguments uses the standard console
 * streams.
 */
package com.galtetix.ea.online;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Entry point and flow manager of the online console.
 */
public class OnlineUI
{
	public static final String BATCH_FLAG = "-b";
	public static final String COMPILE_FLAG = "-c";
	public static final String TELNET_FLAG = "-t";

	public static final int ONLINE = 0;
	public static final int BATCH = 1;
	public static final int COMPILE = 2;

	/**
	 * Online context.
	 */
	private OnlineContext m_Context;

	/**
	 * Command Parser.
	 */
	private CommandParser m_Parser;

	/**
	 * Command Scanner.
	 */
	private Scanner m_Scanner;

	/**
	 * Expression Builder.
	 */
	private ExpressionBuilder m_NodeBuilder;

	/**
	 * The context's node handler and command definition must be set before this runs, since the
	 * parser and builder take them here.
	 */
	public OnlineUI(OnlineContext context)
	{
		m_Context = context;
		m_Parser = new CommandParser(context.getNodeHandler(), context.getErrorStream());
		m_Scanner = new Scanner(context.getInputStream(), context.getPromptStream());
		m_NodeBuilder = new ExpressionBuilder(context.getCommandDefinition());
	}

	/**
	 * Execute the online command in sequence from the input stream.
	 */
	public void execute()
	{
		EAManifest	mf = null;

		try
		{
			// Batch and compile pass a null prompt stream, so their output has no banner.
			if (m_Context.getPromptStream() != null)
			{
				mf = new EAManifest(this);
				PrintStream ps = new PrintStream(m_Context.getPromptStream());
				ps.println(mf.getCopyright());
				ps.println("Welcome to the Northwind Sync Shell (Version " + mf.getVersion() + "." + mf.getBuildNo() + ")\n\n");
			}

			m_Parser.parse(m_Scanner, m_NodeBuilder);
		}
		catch (Exception e)
		{
			// Any exception, the parser's included, is reported by message on the error stream and
			// execute returns normally.
			new PrintStream(m_Context.getErrorStream()).println(e.getMessage());
		}
	}

	public static void main(String[] args)
	{
		// A first argument matching no flag falls through every branch, so no mode runs.
		if (args.length > 0)
		{
			if (args[0].equals(BATCH_FLAG))
			{
				optionBatch(args);
			}
			else if (args[0].equals(COMPILE_FLAG))
			{
				optionCompile(args);
			}
			else if (args[0].equals(TELNET_FLAG))
			{
				optionTelnet(args);
			}
		}
		else
		{
			optionDefault(args);
		}
	}

	private static void optionBatch(String[] args)
	{
		InputStream input = null;
		// Results go to standard output unless a third argument names an output file.
		OutputStream output = System.out;
		OutputStream prompt = null;
		OutputStream err = System.err;
		if (args.length > 1)
		{
			try
			{
				input = new FileInputStream(args[1]);
				if (args.length > 2)
				{
					output = new FileOutputStream(args[2]);
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
				System.exit(-1);
			}
		}
		else
		{
			System.out.println("Incomplete option. The correct syntax should be: " + args[0] + " <input file> [<output file>]");
			System.exit(-1);
		}
		OnlineContext context = new OnlineContext(input, output, prompt, err);
		context.setCommandDefinition(new CommandDefinition());
		// A DecryptExecNodeHandler is composed around an ExecNodeHandler bound to this same
		// context.
		NodeHandler handler = new DecryptExecNodeHandler(context.getCommandDefinition(), new ExecNodeHandler(context));
		context.setNodeHandler(handler);
		new OnlineUI(context).execute();
	}

	private static void optionCompile(String[] args)
	{
		InputStream input = null;
		OutputStream output = System.out;
		OutputStream prompt = null;
		OutputStream err = System.err;
		// The exit flag is set only in compile mode, before any parsing begins.
		OnlineException.setExitFlag(true);
		if (args.length > 1)
		{
			try
			{
				input = new FileInputStream(args[1]);
				if (args.length > 2)
				{
					output = new FileOutputStream(args[2]);
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
				System.exit(-1);
			}
		}
		else
		{
			System.out.println("Incomplete option. The correct syntax should be: " + args[0] + " <input file> [<output file>]");
			System.exit(-1);
		}
		OnlineContext context = new OnlineContext(input, output, prompt, err);
		context.setCommandDefinition(new CommandDefinition());
		// EncryptNodeHandler writes the whole result itself at end of file, to the output file or
		// standard output.
		NodeHandler handler = new EncryptNodeHandler(context);
		context.setNodeHandler(handler);
		new OnlineUI(context).execute();
	}

	private static void optionTelnet(String[] args)
	{
		if (args.length > 1)
		{
			try
			{
				// A non-numeric port, or any bind or accept failure, reaches the outer catch and
				// ends the whole process with -1.
				ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]));
				while (true)
				{
					Socket socket = ss.accept();
					try
					{
						// The runnable's constructor opens the socket streams; if that throws,
						// only this socket is closed and the loop goes on accepting.
						new Thread(new OnlineRunnable(socket)).start();
					}
					catch (IOException e)
					{
						System.out.println(e);
						try
						{
							socket.close();
						}
						catch (IOException ce)
						{
							// Ignore close failures.
						}
					}
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
				System.exit(-1);
			}
		}
		else
		{
			System.out.println("Incomplete option. The correct syntax should be: " + args[0] + " <port>");
			System.exit(-1);
		}
	}

	private static void optionDefault(String[] args)
	{
		OnlineContext context = new OnlineContext(System.in, System.out, System.out, System.err);
		context.setCommandDefinition(new CommandDefinition());
		NodeHandler handler = new ExecNodeHandler(context);
		context.setNodeHandler(handler);
		new OnlineUI(context).execute();
	}

	private static class OnlineRunnable implements Runnable
	{
		private OnlineContext context;
		private Socket socket;
		public OnlineRunnable(Socket socket) throws IOException
		{
			this.socket = socket;
			// Output, prompt and error share the socket's one output stream, so banner, results
			// and errors interleave on the connection.
			InputStream input = new TelnetInputStream(socket.getInputStream());
			OutputStream output = socket.getOutputStream();
			OutputStream prompt = output;
			OutputStream err = output;
			context = new OnlineContext(input, output, prompt, err);
			context.setCommandDefinition(new CommandDefinition());
			NodeHandler handler = new ExecNodeHandler(context);
			context.setNodeHandler(handler);
		}

		public void run()
		{
			// execute catches its own exceptions, so the socket is closed after every session.
			new OnlineUI(context).execute();
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// Ignore close failures.
			}
		}
	}
}
