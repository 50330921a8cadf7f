package com.galtetix.ea.online;

/**
 * A span of a shared command string, tagged with a bit-flag symbol.
 */
public class Token { 
	/*
	 * Define the symbols used in the online command.
	 */	
	public static final int INIT = 0x0081;
	
	/**
	 * INIT and INVALID share bit 0x80, which no other symbol uses.
	 */
	public static final int INVALID = 0x0082;
	
	/**
	 * A quoted or unquoted name
	 */
	public static final int LITERAL = 0x40;

	/**
	 * Begin of a command 
	 */
	public static final int COMMAND = LITERAL | 0x01;
	/**
	 * A paramter within a command
	 */
	public static final int PARAMETER = LITERAL | 0x02;

	/**
	 * Define operators except the strictly for delimiters(represented by semicolon ";") in a command. 
	 */
	public static final int OPERATOR  = 0x20;
	
	/**
	 * Define the delimiter used in the online command. Currently only semicolon has
	 * been choosen as the delimiter.
	 */
	public static final int DELIMITER = OPERATOR | 0x01;
	/**
	 * The open bracket ("(") in the online command. It's mostly used to mark begin
	 * of command parameters. 
	 */
	public static final int OPEN_BRACKET = OPERATOR | 0x02;
	/**
	 * The close bracket (")") in the online command. This is used as pair with 
	 * open bracket ("(") 
	 */
	public static final int CLOSE_BRACKET = OPERATOR | 0x04;
	/**
	 * The parameter separator (",") in the online command. It is only used in between
	 * the parameters in command. 
	 */
	public static final int PARAMETER_SEPARATOR = OPERATOR | 0x08;
	
	/**
	 * A white space character - includes space character (0x20), '\t' (0x9), '/n(0xA), 
	 * /r(0xD), /f(0xC) and /b(0x8), 
	 */
	public static final int WHITESPACE = 0x10;
	
	/**
	 * A comment in the command buffer.
	 */
	public static final int COMMENT = 0x11;	
	
	/**
	 * True when symbol has every bit of def. COMMAND (0x41) and PARAMETER (0x42) both represent
	 * LITERAL (0x40), and COMMENT (0x11) represents WHITESPACE (0x10).
	 */
	public static boolean represent(int symbol, int def) {
		return (symbol & def) == def; 
	}
	
	private int m_Symbol;
	private String m_Context;
	private int m_Start;
	private int m_End;
	
	public Token(int symbol, String context, int start, int end) {
		m_Symbol = symbol;
		m_Context = context;
		m_Start = start;
		m_End = end;	
	}
	
	public int getSymbol() {
		return m_Symbol;
	}
	
	/**
	 * m_End is inclusive, so start 2 and end 4 give three characters.
	 */
	public String getValue() {
		return m_Context.substring(m_Start, m_End+1);
	}
}
