package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Utilities;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Format and extract information from attribute values that hold XML strings.
 * 
 */
public class LDAPAttributeFormater {
	
	/**
	 * private constructor - all methods are static.
	 */
	private LDAPAttributeFormater() {
	}

    /**
     * Root element of a datastore document. The parser looks up the child elements below by tag
     * name, so their order in the XML does not matter when reading.
     */
    public static final String TAG_DATASTORE = "ds";
	/** datastore name */
    public static final String TAG_DATASTORE_NAME = "name";
    /** datastore description */
    public static final String TAG_DATASTORE_DESCRIPTION = "desc";
    /** datastore hostname */
    public static final String TAG_DATASTORE_HOST_NAME  = "host";
    /** datastore port */
    public static final String TAG_DATASTORE_PORT = "port";
    /** datastore agent type */
    public static final String TAG_DATASTORE_TYPE = "type";
    /** datastore platform type */
    public static final String TAG_DATASTORE_PLATFORM = "plt"; 
    /** datastore backup/log repos type */
    public static final String TAG_DATASTORE_DB_TYPE = "db";
    /** data eplication version */
    public static final String TAG_DATASTORE_VERSION = "ver";
    /** datastore multiple user configuration description */
    public static final String TAG_DATASTORE_MULTIUSER = "mu";
    /** datastore created timestamp */
    public static final String TAG_DATASTORE_TIMESTAMP_CREATED = "tmc";
    /** datastore created by */
    public static final String TAG_DATASTORE_CREATED_BY = "cb";
    /** datastore last modified timestamp */
    public static final String TAG_DATASTORE_TIMESTAMP_MODIFIED = "tmm";
    /** datastore modified by */
    public static final String TAG_DATASTORE_MODIFIED_BY = "mb";
    
    
    /**
     * Root element of an access document. Its child tag TAG_ACCESS_DATASTORE_NAME uses "ds", the
     * same text as TAG_DATASTORE, and lookups match tag names at any depth.
     */
    public static final String TAG_ACCESS = "access";
	/** datastore name */
    public static final String TAG_ACCESS_DATASTORE_NAME = "ds";
    /** db user */
    public static final String TAG_ACCESS_DBUSER = "du";
    /** db password */
    public static final String TAG_ACCESS_DBPASSWORD = "dp";
    /** always prompt */
    public static final String TAG_ACCESS_ALWAYS_PROMPT = "ap";
    /** show parameters */
    public static final String TAG_ACCESS_SHOW_PARAM_VALUE = "spv";
    /** write protect paramaters */
    public static final String TAG_ACCESS_WRITE_PROTECT_PARAM = "wpp";
    /** save parameters */
    public static final String TAG_ACCESS_SAVE_PARAM = "sp";
    

	/**
	 * parse an XMLstring containing the datastore information.
	 * 
	 * @param   parameterXMLString	 XML String that contains the datastore definition.
	 * @return	Agent		 Object containing the datastore
	 * @throws  SAXException
	 * @throws  IOException
	 * @throws  ParserConfigurationException
	 * @throws  RuntimeException
	 */
	public static Agent parseXMLDatastoreDefinition(String parameterXMLString)
	throws SAXException, IOException, ParserConfigurationException, RuntimeException {
		
		// Parses a datastore document into a new Agent. Null or empty input throws
		// RuntimeException before any parsing, and malformed XML surfaces as SAXException. The
		// port and both timestamps must be present and numeric: a missing element leaves "", which
		// makes parseInt or parseLong throw NumberFormatException.
		if (parameterXMLString == null || parameterXMLString.length() == 0)
			throw new RuntimeException("The specified parameter string has invalid format.");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Both settings must be applied before newDocumentBuilder, since a builder made earlier
        // would not pick them up. setFeature throws ParserConfigurationException when the parser
        // in use does not support the named feature.
        dbf.setNamespaceAware(true);
        // Reject DOCTYPE declarations to prevent external entity resolution
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // Check, if 'ds' exists only as root element
        InputSource inputSource = new InputSource(new StringReader(parameterXMLString));
        Document doc = documentBuilder.parse(inputSource);
        // Counts every "ds" element at any depth, not only the root. Zero or several of them
        // reject the input.
        NodeList rootNodeList = doc.getElementsByTagName(TAG_DATASTORE);
		if (rootNodeList == null || rootNodeList.getLength() != 1)
			throw new RuntimeException("The specified parameter string has invalid format.");
		
		Agent agent = new Agent();		
		
		// Each field stays "" when its element is absent. Only the first element with a matching
		// name is read, wherever it sits in the tree, and getTextContent joins the text of all its
		// descendants.
		String datastoreName = "";
		String description = "";
		String hostname = "";
		String port = "";
		String agentType = "";
		String platformType = "";
		String dbType = "";
		String version = "";
		String multiuser = "";
		String timeCreated = "";
		String createdBy = "";
		String timeModified = "";
		String modifiedBy = "";
		
		// Extract the attributes 
		NodeList dbList = doc.getElementsByTagName(TAG_DATASTORE_NAME);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	datastoreName = node.getTextContent(); // Get datastore name 
        }
        		
		dbList = doc.getElementsByTagName(TAG_DATASTORE_DESCRIPTION);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0); 
        	description = node.getTextContent(); // Get datastore description
        }

		dbList = doc.getElementsByTagName(TAG_DATASTORE_HOST_NAME);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	hostname = node.getTextContent(); 
        }

		dbList = doc.getElementsByTagName(TAG_DATASTORE_PORT);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	port = node.getTextContent(); 
        }
        
		dbList = doc.getElementsByTagName(TAG_DATASTORE_TYPE);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0);
        	agentType = node.getTextContent();
        }

		dbList = doc.getElementsByTagName(TAG_DATASTORE_PLATFORM);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	platformType = node.getTextContent();
        }
        
		dbList = doc.getElementsByTagName(TAG_DATASTORE_DB_TYPE);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0); 
        	dbType = node.getTextContent(); 
        }
    			
		dbList = doc.getElementsByTagName(TAG_DATASTORE_VERSION);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0); 
        	version = node.getTextContent(); 
        }
     	
		dbList = doc.getElementsByTagName(TAG_DATASTORE_MULTIUSER);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0); 
        	multiuser = node.getTextContent(); 
        }
        
		dbList = doc.getElementsByTagName(TAG_DATASTORE_TIMESTAMP_CREATED);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0); 
        	timeCreated = node.getTextContent(); 
        }
        
		dbList = doc.getElementsByTagName(TAG_DATASTORE_CREATED_BY);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0); 
        	createdBy = node.getTextContent(); 
        }
        
		dbList = doc.getElementsByTagName(TAG_DATASTORE_TIMESTAMP_MODIFIED);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	timeModified = node.getTextContent(); 
        }
        
		dbList = doc.getElementsByTagName(TAG_DATASTORE_MODIFIED_BY);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0); 
        	modifiedBy = node.getTextContent(); 
        }
        

        // Fill the Agent 
        agent.setAgentName(datastoreName);
        agent.setDescription(description);
        agent.setHostname(hostname);
        // Throws NumberFormatException for "" or non-numeric text such as "abc". No range is
        // checked on the parsed value.
        agent.setPort(Integer.parseInt(port));
        
        // Covert the strings containing the following attributes to the corresponding
        // byte constants (@see Agent):
        // agentType, dbType, multiUser
        agent.setAgentType(Utilities.platformIDOf(platformType));
        agent.setPlatformName(platformType);
        agent.setDatabaseTypeName(dbType);
        agent.setDatabaseType(Utilities.dbPlatformIDOf(dbType));
        // The text read from "type" becomes a byte here. The writer produces that text with
        // getDatastoreType as "Source", "Target" or "Dual".
        byte agentByteType = Utilities.serverTypeIDOf(agentType);
        agent.setSourceOrTarget(agentByteType);
        agent.setDMVersion(version);
        // Only "true", in any letter case, gives 1. "false", "", "yes" or "1" all give 0.
        agent.setConcurrentConfiguration((Boolean.parseBoolean(multiuser)) ?(byte) 1 : 0);
        
        // set the creation and modification information
        agent.setTimeCreated(Long.parseLong(timeCreated));
        agent.setCreatedBy(createdBy);
        agent.setTimeLastModified(Long.parseLong(timeModified));
        agent.setLastModifiedBy(modifiedBy);
        
        return agent;
	}

	/**
	 * Construct an XML String that represents all the attributes of a Datastore agent
	 * 
	 * @param agentDefInfo
	 * @return String containing the datastore definitions as XML
	 * @throws ParserConfigurationException
	 */
	public static String getDatastoreDefinitionXMLString(Agent agentDefInfo) 
	throws ParserConfigurationException, TransformerException {
		// Builds a ds root with one child per Agent field and serializes it with a default
		// identity Transformer. The result therefore starts with an XML declaration and has no
		// DOCTYPE, which the reader would reject.
		String result = null;
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // Create a DOM document and build the DOM tree with the datastore 
        // definition from the agent object.
        Document document = documentBuilder.newDocument();
        Element root = document.createElement(TAG_DATASTORE);

        document.appendChild(root);
        
        // set attributes with the corresponding string conversion of the bytes (@see Agent)
        // agentType, multiUser
        String datastoreName = agentDefInfo.getAgentName();
        String description   = agentDefInfo.getDescription();
        String hostname      = agentDefInfo.getHostname();
        // Written with Integer.toString so that the reader's parseInt reads it back, e.g. 11101
        // becomes "11101".
        String port          = Integer.toString(agentDefInfo.getPort());
        // Null when getSourceOrTarget is not 0, 1 or 2.
        String agentType     = getDatastoreType(agentDefInfo); 
        String platformType  = agentDefInfo.getPlatformName();
        String dbType        = agentDefInfo.getDatabaseTypeName();
        String version       = agentDefInfo.getDMVersion(); 
        
        // Any byte other than 1 is written as "false", so a value of 2 comes back as 0 after a
        // round trip.
        String multiuser     =  agentDefInfo.getConcurrentConfiguration() == 1 ? Boolean.TRUE.toString() : Boolean.FALSE.toString() ;
        // Decimal long text, the form Long.parseLong reads back in the parser.
        String timeCreated   =  Long.toString(agentDefInfo.getTimeCreated());
        String createdby     =  agentDefInfo.getCreatedBy();
        String timeModified = Long.toString(agentDefInfo.getTimeLastModified());
        String modifiedby = agentDefInfo.getLastModifiedBy();

        Element nameElement = document.createElement(TAG_DATASTORE_NAME);
        nameElement.appendChild(document.createTextNode(datastoreName)); // set name
        root.appendChild(nameElement);

        Element descElement = document.createElement(TAG_DATASTORE_DESCRIPTION);
        descElement.appendChild(document.createTextNode(description)); // set description
        root.appendChild(descElement);
        
        Element hostElement = document.createElement(TAG_DATASTORE_HOST_NAME);
        hostElement.appendChild(document.createTextNode(hostname)); // set hostname
        root.appendChild(hostElement);
        
        Element portElement = document.createElement(TAG_DATASTORE_PORT);
        portElement.appendChild(document.createTextNode(port)); // set port
        root.appendChild(portElement);
        
        Element typeElement = document.createElement(TAG_DATASTORE_TYPE);
        typeElement.appendChild(document.createTextNode(agentType)); // set type
        root.appendChild(typeElement);
        
        Element platformElement = document.createElement(TAG_DATASTORE_PLATFORM);
        platformElement.appendChild(document.createTextNode(platformType)); // set platform
        root.appendChild(platformElement);
        
        Element dbElement = document.createElement(TAG_DATASTORE_DB_TYPE);
        dbElement.appendChild(document.createTextNode(dbType)); // set db type
        root.appendChild(dbElement);     
        
        Element verElement = document.createElement(TAG_DATASTORE_VERSION);
        verElement.appendChild(document.createTextNode(version)); // set version
        root.appendChild(verElement);
        
        Element multiuserElement = document.createElement(TAG_DATASTORE_MULTIUSER);
        multiuserElement.appendChild(document.createTextNode(multiuser)); // set multiuser
        root.appendChild(multiuserElement);
        
        Element tmCreatedElement = document.createElement(TAG_DATASTORE_TIMESTAMP_CREATED);
        tmCreatedElement.appendChild(document.createTextNode(timeCreated)); // set creation timestamp
        root.appendChild(tmCreatedElement);
        
        Element createdbyElement = document.createElement(TAG_DATASTORE_CREATED_BY);
        createdbyElement.appendChild(document.createTextNode(createdby)); // set createdby
        root.appendChild(createdbyElement);
        
        Element tmModifiedElement = document.createElement(TAG_DATASTORE_TIMESTAMP_MODIFIED);
        tmModifiedElement.appendChild(document.createTextNode(timeModified)); // set timestamp modified
        root.appendChild(tmModifiedElement);
        
        Element modifiedbyElement = document.createElement(TAG_DATASTORE_MODIFIED_BY);
        modifiedbyElement.appendChild(document.createTextNode(modifiedby)); // set modifiedby
        root.appendChild(modifiedbyElement);    

        //Convert the DOM document to an XML string.
        TransformerFactory tFact = TransformerFactory.newInstance();
        Transformer trans = tFact.newTransformer();
        StringWriter writer = new StringWriter();
        StreamResult streamResult = new StreamResult(writer);
        DOMSource source = new DOMSource(document);
        trans.transform(source, streamResult);
        result = writer.toString();
            
		return result;
	}

    /**
     * Returns the text for the datastore type of the specified agent
     * @param agentDefInfo Aget info
     * @return String description of the agent type
     */
    private static String getDatastoreType(Agent agentDefInfo) {
    	// Maps 0, 1 and 2 to "Source", "Target" and "Dual". Any other byte yields null.
    	String type = null;
    	byte byteType = agentDefInfo.getSourceOrTarget();
    	if (byteType == 0){
    		type = "Source"; 
    	}
    	else if (byteType == 1) {
    		type = "Target"; 
    	}
    	else if (byteType == 2) {
    		type= "Dual"; 
    	}
    	return type;
    }
    
	/**
	 * extract value of the access definition string and drop the data into a user table
	 * 
	 * @param   parameterXMLString	 XML String that contains the access definition.
	 * @param	user 		the user the agent access applies to
	 * @throws  SAXException
	 * @throws  IOException
	 * @throws  ParserConfigurationException
	 * @throws  RuntimeException
	 */
	public static void parseXMLAccessDefinition(String parameterXMLString, User user)
	throws SAXException, IOException, ParserConfigurationException, RuntimeException {
		
		// Parses an access document and records it on the given user. Null or empty input throws
		// RuntimeException before parsing. No field here is numeric, so an absent element only
		// falls back to "" or false.
		if (parameterXMLString == null || parameterXMLString.length() == 0)
			throw new RuntimeException("The specified parameter string has invalid format.");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Reject DOCTYPE declarations to prevent external entity resolution
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // Check, if 'access' exists only as root element
        InputSource inputSource = new InputSource(new StringReader(parameterXMLString));
        Document doc = documentBuilder.parse(inputSource);
        // Requires exactly one "access" element, counted at any depth.
        NodeList rootNodeList = doc.getElementsByTagName(TAG_ACCESS);
		if (rootNodeList == null || rootNodeList.getLength() != 1)
			throw new RuntimeException("The specified parameter string has invalid format.");
		
		String datastoreName = "";
		String dbuser = "";
		String dbpassword = "";
		String alwaysPrompt = "";
		String showParam = "";
		String writeProtectParam = "";
		String saveParam = "";
		
		// Extract the attributes 
		NodeList dbList = doc.getElementsByTagName(TAG_ACCESS_DATASTORE_NAME);
        // In this document "ds" holds the datastore name. It is read from the first "ds" element
        // found anywhere in the tree.
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	datastoreName = node.getTextContent(); // Get datastore name 
        }
        		
		dbList = doc.getElementsByTagName(TAG_ACCESS_DBUSER);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0); 
        	dbuser = node.getTextContent(); // Get db user
        }

		dbList = doc.getElementsByTagName(TAG_ACCESS_DBPASSWORD);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	dbpassword = node.getTextContent(); 
        }

		dbList = doc.getElementsByTagName(TAG_ACCESS_ALWAYS_PROMPT);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	alwaysPrompt = node.getTextContent(); 
        }
        
		dbList = doc.getElementsByTagName(TAG_ACCESS_SHOW_PARAM_VALUE);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0);
        	showParam = node.getTextContent();
        }

		dbList = doc.getElementsByTagName(TAG_ACCESS_WRITE_PROTECT_PARAM);
        if (dbList != null && dbList.getLength() > 0) {
        	Node node = dbList.item(0);
        	writeProtectParam = node.getTextContent();
        }
        
		dbList = doc.getElementsByTagName(TAG_ACCESS_SAVE_PARAM);
        if (dbList != null && dbList.getLength() > 0) { 
        	Node node = dbList.item(0); 
        	saveParam = node.getTextContent(); 
        }

        // for now, take an empty name
        String database = "";
        // The entry must be added before getAgentAccess can return it. The flags below are set on
        // the object looked up under the same datastoreName.
        user.addAgentAccess(datastoreName, database, dbuser, dbpassword);
        AgentAccess agentAccess = user.getAgentAccess(datastoreName);

        // Fill the AgentAccess 
        agentAccess.setEnterPasswordRequired(Boolean.parseBoolean(alwaysPrompt));
        agentAccess.setShowParametersAllowed(Boolean.parseBoolean(showParam));
        // wpp and sp are stored inverted, so "true" means editing or saving is allowed. For
        // example, wpp "false" gives editParametersDisallowed true. An absent wpp or sp reads as
        // "" and therefore disallows.
        agentAccess.setEditParametersDisallowed(!Boolean.parseBoolean(writeProtectParam));
        agentAccess.setSaveParametersDisallowed(!Boolean.parseBoolean(saveParam));
    }

	/**
	 * Construct an XML String that represents all the attributes of a User's Access to a Datastore
	 * 
	 * @param   agentAccess  contains the access information
	 * @return  String       contaaining the agent access definitions as XML
	 * @throws  ParserConfigurationException
	 */
	public static String getAccessXMLString(AgentAccess agentAccess) 
	throws ParserConfigurationException, TransformerException
    {
		// Writes the counterpart of parseXMLAccessDefinition. The password text is written as
		// returned by getDBPassword.
		String result = null;
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // Create a DOM document and build the DOM tree with the access 
        // definition from the agentAccess object.
        Document document = documentBuilder.newDocument();
        Element root = document.createElement(TAG_ACCESS);

        document.appendChild(root);
        
        String datastoreName = agentAccess.getAgentName();
        String dbuser = agentAccess.getDBLogin();
        String dbpassword = agentAccess.getDBPassword();
        String alwaysPrompt = Boolean.toString(agentAccess.isEnterPasswordRequired());
        String showParam  = Boolean.toString(agentAccess.isShowParametersAllowed());
        // Inverted to match the reader. editParametersDisallowed false is written as wpp "true",
        // and the reader negates it back.
        String writeProtectParam  = Boolean.toString(! agentAccess.isEditParametersDisallowed());
        String saveParam       =  Boolean.toString(!agentAccess.isSaveParametersDisallowed());

        Element nameElement = document.createElement(TAG_ACCESS_DATASTORE_NAME);
        nameElement.appendChild(document.createTextNode(datastoreName)); // set datastore name
        root.appendChild(nameElement);

        Element descElement = document.createElement(TAG_ACCESS_DBUSER);
        descElement.appendChild(document.createTextNode(dbuser)); // set dbuser
        root.appendChild(descElement);
        
        Element hostElement = document.createElement(TAG_ACCESS_DBPASSWORD);
        hostElement.appendChild(document.createTextNode(dbpassword)); // set dbpassword
        root.appendChild(hostElement);
        
        Element portElement = document.createElement(TAG_ACCESS_ALWAYS_PROMPT);
        portElement.appendChild(document.createTextNode(alwaysPrompt)); // set always prompt
        root.appendChild(portElement);
        
        Element typeElement = document.createElement(TAG_ACCESS_SHOW_PARAM_VALUE);
        typeElement.appendChild(document.createTextNode(showParam)); // set showparam
        root.appendChild(typeElement);
        
        Element platformElement = document.createElement(TAG_ACCESS_WRITE_PROTECT_PARAM);
        platformElement.appendChild(document.createTextNode(writeProtectParam)); // set write protect param
        root.appendChild(platformElement);
        
        Element dbElement = document.createElement(TAG_ACCESS_SAVE_PARAM);
        dbElement.appendChild(document.createTextNode(saveParam)); // set save param
        root.appendChild(dbElement);     
      
        //Convert the DOM document to an XML string.
        TransformerFactory tFact = TransformerFactory.newInstance();
        Transformer trans = tFact.newTransformer();
        StringWriter writer = new StringWriter();
        StreamResult streamResult = new StreamResult(writer);
        DOMSource source = new DOMSource(document);
        trans.transform(source, streamResult);
        result = writer.toString();
            
		return result;
	}
}
