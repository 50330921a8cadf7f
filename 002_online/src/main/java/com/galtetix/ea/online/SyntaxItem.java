package com.galtetix.ea.online;

import java.util.Iterator;
import java.util.Vector;

/**
 * This represents an item(either the command or one of the parameters) in the
 * command. 
 */
public class SyntaxItem { 
	private String m_Name;
	private String m_Value;
	private int m_Symbol;
	private boolean m_Optional;
	private Vector m_ValidValues;
	
	public SyntaxItem(int symbol, String name) {
		this(symbol,name, null);
	}	
    
	public SyntaxItem(int symbol, String name, String value) {
		m_Symbol = symbol;
		m_Name = name;
		m_Value = value;
	}
	
	public String getValue() {
		return m_Value;
	}
	
	/**
	 * Values keep their insertion order, which the error message repeats.
	 */
	public void setValidValue(String value, boolean isDefault) {
		if(m_ValidValues == null) m_ValidValues = new Vector();
		m_ValidValues.add(value);
	}
	
	public void setOptional(boolean b) {
		m_Optional = b;
	}
	
	public boolean isOptional() {
		return m_Optional;
	}
	
	/**
	 * A token matches when it carries every bit of this item's symbol and, if valid values exist,
	 * equals one of them.
	 */
	public void match(Token token) throws InvalidParameterException {
		boolean match = false;
		String errString = "";
		if(Token.represent(token.getSymbol(), m_Symbol)) {
			// A different value falls through to the valid-value check. With no list, any value of
			// the right symbol matches.
			if(m_Value != null &&  m_Value.equals(token.getValue())) {
				// Easy one. Just need match the value.
				match = true;
			} else {
				if(m_ValidValues != null) {
					// Need to make sure the token's value is in the valid value list
					int counter = 0;
					Iterator iterator = m_ValidValues.iterator();
					while(iterator.hasNext()){
						// The comparison is case-sensitive.
						if(iterator.next().toString().equals(token.getValue())) {
							match = true;
							break;
						}						
					}
					
					if(!match) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("'").append(token.getValue())
						.append("' is not a valid value for parameter '")
						.append(getName())
						.append("'. The valid values are: ");
						// Lists the values comma-separated, e.g. "... The valid values are: a, b".
						while(counter < m_ValidValues.size()) {
							buffer.append(m_ValidValues.get(counter++));
							if(counter != m_ValidValues.size()) buffer.append(", ");
						}
						errString = buffer.toString();
					}
				} else {
					// No need to check - any value is fine.
					match = true;
				}
			}
		} else {
			errString = "'"+getName()+"' is expected.";
		}

		if(!match) 
			throw new InvalidParameterException(errString);
	}
	
	public  String getName() {
		return m_Name;
	}
	
	public  int getSymbol() {
		return m_Symbol;
	}
}
