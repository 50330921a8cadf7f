/*
 * Builds and holds the expected item sequence for one command from a space-separated parameter
 * spec, with a read cursor for matching against it. init fills a fixed array with "(", the
 * parameters separated by "," items, and ")". reset, hasNextItem and nextItem walk that array, and
 * toString renders it, caching the text until addSyntax changes the list.
 */
package com.galtetix.ea.online;

import java.util.StringTokenizer;

/**
 * The construct to hold the syntax definition for particular command.  
 */
public class Syntax {
	private String m_CommandName;
    private String m_TextForm = null;
    
	private SyntaxItem[] m_ItemList;
	private int m_Pos = 0;
	private int m_InPlace = 0;
	
	public Syntax(String commandName, String paramStr) {
		m_CommandName = commandName;
		init(paramStr);
	}
	
	/**
	 * A "[name]" token is optional and "name=v1,v2" restricts values. For "agent [mode=a,b]" the
	 * array holds 2*2+1 = 5 items: (, agent, ",", mode, ). An empty spec gets just ( and ).
	 */
	protected void init(String paramStr) {
		boolean isOptional = false;
		String validValue = null;
		SyntaxItem delimiter = null;
		
		StringTokenizer tok = new StringTokenizer(paramStr);
		if(tok.hasMoreTokens()){
			m_ItemList = new SyntaxItem[2*tok.countTokens() + 1];
		} else {
			m_ItemList = new SyntaxItem[2];
		}
		addSyntax(new SyntaxItem(Token.OPEN_BRACKET, "(", "("));
		while(tok.hasMoreTokens()) {
			String p = tok.nextToken();
			
			if(p.charAt(0) == '[') {
				// This is optional parameter, yank out the bounding brackets. 
				isOptional = true;
				p = p.substring(1, p.length()-1);
			} else {
				isOptional = false;
			}

			int pos = p.indexOf("="); 
			if(pos != -1) { 
				// This is a restricted value parameter, get the list of valid values for this parameter. 
				validValue = p.substring(pos+1);
				p = p.substring(0, pos);
			} else {
				validValue = null;
			}
			
			SyntaxItem syntaxItem = new SyntaxItem(Token.PARAMETER, p);
			
			if(isOptional) {
				// Set the optional flag
				syntaxItem.setOptional(true);
				
				// The separator before an optional parameter becomes optional too, so it is
				// rendered inside the brackets.
				if(delimiter != null) delimiter.setOptional(true);
			}
			
			if(validValue != null) { // This is a restricted value parameter, get the list of valid values for this parameter. 
				StringTokenizer tok1 = new StringTokenizer(validValue, ",");
				boolean isDefault = isOptional;
				while(tok1.hasMoreTokens()) {
					syntaxItem.setValidValue(tok1.nextToken(), isDefault);
					isDefault = false;				
				}
			}

			if(delimiter != null) addSyntax(delimiter);			
			addSyntax(syntaxItem);
			delimiter = new SyntaxItem(Token.PARAMETER_SEPARATOR, ",", ","); 
		}
		
		addSyntax(new SyntaxItem(Token.CLOSE_BRACKET, ")", ")"));
	}
	
	public void reset() {
		m_Pos = 0;
	}
	
	public boolean hasNextItem(){
		return m_Pos < m_ItemList.length;
	}
	
	public SyntaxItem nextItem(){
		if(m_InPlace == m_ItemList.length || m_Pos != m_ItemList.length) {
			return m_ItemList[m_Pos++];
		} else {
			return null;
		}			
	}	
	
	/**
	 * Adds only while there is room in the array; each add clears the cached text.
	 */
	protected void addSyntax(SyntaxItem item) {
		if(m_InPlace < m_ItemList.length) {
			m_TextForm = null;
			m_ItemList[m_InPlace++] = item;
		}
	}
	
	public String toString()
	{
		if(m_TextForm == null) {
			StringBuffer  buffer = new StringBuffer();
			buffer.append(m_CommandName);
			// Adjacent optional items share one bracket pair, so the example spec renders as
			// "cmd(agent[,mode])".
			for(int i=0; i<m_ItemList.length; i++){
				if(m_ItemList[i].isOptional()) {
					if(i == 0 || !m_ItemList[i-1].isOptional()) buffer.append("[");
					buffer.append(m_ItemList[i].getName());										
					if(i == m_ItemList.length-1 || !m_ItemList[i+1].isOptional()) buffer.append("]");
				} else {
					buffer.append(m_ItemList[i].getName());					
				}				
			}
			m_TextForm = buffer.toString();
		}
		return m_TextForm;
	}
}
