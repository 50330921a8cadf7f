/*
 * Turns an entry object into something a JNDI LDAP bind can store: the object is passed as the
 * bound value, and the provider reads its attributes through getAttributes with an empty name.
 * Subclasses set the protected dn, oc and myAttrs before binding. dn starts as null. myAttrs
 * starts empty and matches attribute IDs without regard to case, so "objectclass" and
 * "objectClass" name the same attribute. The object holds no connection and no state beyond these
 * fields. Of the DirContext methods, only getAttributes(""), close and getEnvironment return
 * normally.
 */
package com.galtetix.ea.accessserver.persistency.ldap;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Base of the LDAP entries the access server writes. An entry is bound with
 * ldapContext.rebind(getDn(), entry): being a DirContext that is not Serializable, only the
 * attributes it returns from getAttributes("") are stored. Every other operation is refused.
 */
public abstract class LDAPBaseEntry implements DirContext {

	// the distinguished name of the entry
	protected String dn;

	// the objectClass attribute, also put into myAttrs by the subclasses
	protected Attribute oc = new BasicAttribute("objectClass");

	// the attributes of the entry
	protected Attributes myAttrs = new BasicAttributes(true);

	/**
	 * Supplies the name the entry is bound under; it is null until a subclass sets dn.
	 */
	public String getDn() {
		return dn;
	}

	/**
	 * The empty name stands for this entry itself, the only one it can describe. A null name fails
	 * with NullPointerException at the equals call, and any other name fails with
	 * OperationNotSupportedException. The live myAttrs is returned, not a copy, so a caller that
	 * alters it alters the entry.
	 */
	@Override
	public Attributes getAttributes(String name) throws NamingException {
		if (!name.equals("")) {
			throw new OperationNotSupportedException();
		}
		return myAttrs;
	}

	/**
	 * The Name overload is refused even for an empty Name; only the String form with "" answers.
	 */
	@Override
	public Attributes getAttributes(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Reading a subset of attributes by ID is not supported in either name form, so the full set
	 * from the String form is the only view.
	 */
	@Override
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * The entry has no place of its own in a namespace; its name is carried by dn instead.
	 */
	@Override
	public String getNameInNamespace() throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * close does nothing and throws nothing, so it may be called at any point and any number of
	 * times.
	 */
	@Override
	public void close() throws NamingException {
	}

	/**
	 * None of the four modify overloads changes anything; the entry's content changes only through
	 * its fields.
	 */
	@Override
	public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * The entry has no children, so every bind, rebind and subcontext creation beneath it is
	 * refused, with or without attributes.
	 */
	@Override
	public void bind(Name name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void bind(String name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void rebind(String name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * No schema is attached to an entry object, neither a schema tree nor a class definition.
	 */
	@Override
	public DirContext getSchema(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public DirContext getSchema(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public DirContext getSchemaClassDefinition(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public DirContext getSchemaClassDefinition(String name) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * All eight search overloads throw; searching belongs to a context connected to the directory.
	 */
	@Override
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Nothing can be looked up beneath the entry.
	 */
	@Override
	public Object lookup(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Object lookup(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void bind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void bind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void rebind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void rebind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Unbind and rename are refused like bind, since no names exist below the entry.
	 */
	@Override
	public void unbind(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void unbind(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Listing throws rather than returning an empty enumeration, so the entry never looks like an
	 * empty context.
	 */
	@Override
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Object lookupLink(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Object lookupLink(String name) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Name parsing and composition are refused too; the entry has no name syntax of its own.
	 */
	@Override
	public NameParser getNameParser(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public NameParser getNameParser(String name) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Name composeName(Name name, Name prefix) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public String composeName(String name, String prefix) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * The environment is read-only: adding or removing a property throws.
	 */
	@Override
	public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw new OperationNotSupportedException(); }
	@Override
	public Object removeFromEnvironment(String propName) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Unlike the mutators above, reading the environment succeeds and gives a new empty table on
	 * each call; the entry does not keep changes made to it.
	 */
	@Override
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return new Hashtable<Object, Object>();
	}
}
