/*
 * Splits console input into semicolon-terminated commands and each command into tokens.
 * getCommandBuffer reads bytes into a growing buffer and pools every chunk that ends in a ';'
 * outside a "//" comment. It stops at the end of a line once the pool is non-empty, so later calls
 * are served from the pool. getTokensInCommand then turns one chunk into Token objects. With an
 * output stream, a "> " prompt and the pending command are echoed before each read.
 */
package com.galtetix.ea.online;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

public class Scanner {
	private InputStream m_In;
	private PrintStream m_Out;
	/**
	 * Completed chunks waiting to be returned, oldest first; one input line can leave several
	 * here.
	 */
	private Vector m_CommandPool = new Vector();
	byte[] m_InputBuf = new byte[1024];
	int m_Count = 0;
	
	private static final String PROMPT = "> ";
	
	public Scanner(InputStream in, OutputStream out) {
		m_In = in;
	
		if(out != null) {
			m_Out = new PrintStream(out);
		}
	}
	protected void printEcho() {
		if(m_Out != null) {
			m_Out.print(PROMPT);
		}
	}

	/**
	 * Echoes the next pooled command, adding a newline if it lacks one, or else any non-blank
	 * partial input. For "a; b;\n", the second call prints "> " then " b;". The third call finds
	 * only "\n" left, which trims to empty, so only the prompt shows.
	 */
	protected void printLeftOver() {
		if(m_Out != null) {
			m_Out.print(PROMPT);
			if(m_CommandPool.size() > 0) {
				byte[] echo = (byte[])m_CommandPool.get(0); 
				m_Out.write(echo, 0, echo.length);
				if(echo[echo.length-1] != '\n') m_Out.println("");
			} else if(m_Count > 0) {
				String s = new String(m_InputBuf, 0, m_Count).trim(); 
				if(s.length() > 0)
					m_Out.write(m_InputBuf, 0, m_Count);
			}
		}
	}	
	
	/**
	 * Read the pending characters from the input stream until the input is done or
	 * a line ends after a semicolon that is not in a comment line.
	 */	
	protected byte[] getCommandBuffer() throws IOException {		
		printLeftOver();
		
		// While chunks are pooled, the stream is not read at all.
		if(m_CommandPool.size() == 0) {
			boolean inComment = false;
			while(true) {
				int ch = m_In.read();
				if(ch == -1) {
					if(m_Count > 0) {
						byte[] b = new byte[m_Count];
						System.arraycopy(m_InputBuf, 0, b, 0, m_Count);
						m_CommandPool.add(b);
						m_Count = 0;
					}
					break;
				} else {
					// Doubles the buffer when it is full, for example from 1024 to 2048 bytes.
					if(m_Count >= m_InputBuf.length) {
						byte[] tmp = new byte[m_Count*2];
						System.arraycopy(m_InputBuf, 0, tmp, 0, m_Count);
						m_InputBuf = tmp;
					}
					m_InputBuf[m_Count++] = (byte)ch;
					if((char)ch == ';' && !inComment){
						byte[] b = new byte[m_Count];
						System.arraycopy(m_InputBuf, 0, b, 0, m_Count);
						m_CommandPool.add(b);
						m_Count = 0;
					} else if((char)ch == '/') {
						// Look at the next character to detect a "//" comment
						ch = m_In.read();
						
						if(ch != -1) {
							if(m_Count >= m_InputBuf.length) {
								byte[] tmp = new byte[m_Count*2];
								System.arraycopy(m_InputBuf, 0, tmp, 0, m_Count);
								m_InputBuf = tmp;
							}
							m_InputBuf[m_Count++] = (byte)ch;
							if(ch == '/') { // Is in a comment
								inComment = true;
							}
						}
					} else if(ch == '\n') {
						inComment = false;
						if(m_CommandPool.size() > 0) break;
					}
				}
			}
		}
		if(m_CommandPool.size() > 0) 
			return (byte[])m_CommandPool.remove(0);
		else
			return null;
	}

	/**
	 * Returns null at end of input or when no token was closed. The first literal run is COMMAND
	 * and later ones are PARAMETER; a run still open when the loop ends is not added. "show(a,
	 * b);" gives COMMAND, OPEN_BRACKET, PARAMETER, PARAMETER_SEPARATOR, WHITESPACE, PARAMETER,
	 * CLOSE_BRACKET, DELIMITER.
	 */
	public List getTokensInCommand() throws IOException {
		List commandTokens = new Vector();
		int begin = 0;
		int state = Token.INIT;
		boolean isCommandFound = false; // The first literal in the command
										// is the command name.
		
		byte[] raw = getCommandBuffer();
		if(raw == null) return null;
		
		String commandStr = new String(raw, 0, raw.length);
		char[] buf = commandStr.toCharArray();
		
		for(int i=0; i< buf.length; i++) {
			int ch = buf[i];
			if(Character.isWhitespace((char)ch)) {
				if(!Token.represent(state, Token.WHITESPACE)) {
					addToken(commandTokens, state, commandStr, begin, i);
					begin = i;
					state = Token.WHITESPACE;
				}
			}else if((char)ch == '/') {
				// Close the previous token
				addToken(commandTokens, state, commandStr, begin, i);				
				if((i+1) != buf.length &&  buf[i+1] == '/') { // Comment line
					begin = i;
					for(; i < buf.length; i++) {
						if(buf[i] == '\n') break;
					}
					
					if(i<buf.length)
						addToken(commandTokens, Token.COMMENT, commandStr, begin, i+1);
					else
						addToken(commandTokens, Token.COMMENT, commandStr, begin, i);
						
					begin = i;
					state = Token.INIT;
				} else { // A single slash is an invalid token
					addToken(commandTokens, Token.INVALID, commandStr, i, i+1);
					begin = i+1;
					state = Token.INIT;
				}
			}else if((char)ch == ';') {
				addToken(commandTokens, state, commandStr, begin, i);				
				addToken(commandTokens, Token.DELIMITER, commandStr, i, i+1);
				begin = i+1;
				state = Token.INIT;
			}else if((char)ch == '(') {
				addToken(commandTokens, state, commandStr, begin, i);				
				addToken(commandTokens, Token.OPEN_BRACKET, commandStr, i, i+1);
				begin = i+1;
				state = Token.INIT;
			}else if((char)ch == ')') {
				addToken(commandTokens, state, commandStr, begin, i);				
				addToken(commandTokens, Token.CLOSE_BRACKET, commandStr, i, i+1);
				begin = i+1;
				state = Token.INIT;
			}else if((char)ch == ',') {
				addToken(commandTokens, state, commandStr, begin, i);				
				addToken(commandTokens, Token.PARAMETER_SEPARATOR, commandStr, i, i+1);
				begin = i+1;
				state = Token.INIT;
			}else {
				// COMMAND and PARAMETER both carry the LITERAL bit, so further letters extend the
				// open run instead of starting a new one.
				if(!Token.represent(state, Token.LITERAL)) {
					addToken(commandTokens, state, commandStr, begin, i);
					begin = i;
					if(isCommandFound){
						state = Token.PARAMETER;
					}else {
						state = Token.COMMAND;
						isCommandFound = true;						
					}
				}				
			} 
		}
		if(commandTokens.size() == 0) return null;
		return commandTokens;
	}	
	
	/**
	 * Add a new token to the given token pool. Note that tokens in the initial state are ignored. 
	 */
	protected void addToken(List commandTokens, int state, String command, int begin, int end) {
		// Token ends are inclusive, hence end-1; only INIT contains both 0x81 bits, so just that
		// starting state is dropped.
		if(!Token.represent(state, Token.INIT)) 
			commandTokens.add(new Token(state, command, begin, end-1));
	}
}
