package com.galtetix.ea.online;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The streams, command definition and node handler of one console session.
 */
public class OnlineContext
{
	private InputStream m_Input;
	private OutputStream m_Output;
	private OutputStream m_Prompt;
	private OutputStream m_Error;
	private CommandDefinition m_Definition;
	private NodeHandler m_Handler;

	/**
	 * Context parameters; unset ones fall back to the system properties (e.g. -DerrHandle=1).
	 */
	private Properties m_Parameters = new Properties(System.getProperties());

	/**
	 * @param prompt the stream for the banner and the prompt, or null for none.
	 */
	public OnlineContext(InputStream input, OutputStream output, OutputStream prompt, OutputStream err)
	{
		m_Input = input;
		m_Output = output;
		m_Prompt = prompt;
		m_Error = err;
	}

	public InputStream getInputStream()
	{
		return m_Input;
	}

	public OutputStream getOutputStream()
	{
		return m_Output;
	}

	public OutputStream getPromptStream()
	{
		return m_Prompt;
	}

	public OutputStream getErrorStream()
	{
		return m_Error;
	}

	public CommandDefinition getCommandDefinition()
	{
		return m_Definition;
	}

	public void setCommandDefinition(CommandDefinition definition)
	{
		m_Definition = definition;
	}

	public NodeHandler getNodeHandler()
	{
		return m_Handler;
	}

	public void setNodeHandler(NodeHandler handler)
	{
		m_Handler = handler;
	}

	/**
	 * Return a context parameter, or null if it is not set.
	 */
	public Object getContextParameter(String name)
	{
		return m_Parameters.getProperty(name);
	}
}
