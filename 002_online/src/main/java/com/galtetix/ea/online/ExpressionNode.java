package com.galtetix.ea.online;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represent a node in a command expression.
 */
public class ExpressionNode
{
	private String m_Name;
	private String m_Value;
	private Vector m_Children;
	private ExpressionNode m_Parent;

	public ExpressionNode(String name, Token token)
	{
		m_Name = name;
		if (token != null)
		{
			m_Value = token.getValue();
		}
		m_Children = new Vector();
	}

	/**
	 * Return the name of the node.
	 */
	public String getName()
	{
		return m_Name;
	}

	/**
	 * Return the value of the node.
	 */
	public String getValue()
	{
		return m_Value;
	}

	/**
	 * Set the value of the node.
	 */
	public void setValue(String value)
	{
		m_Value = value;
	}

	/**
	 * Add or append another node to the children collection.
	 */
	public void add(ExpressionNode child)
	{
		m_Children.add(child);
		child.setParent(this);
	}

	/**
	 * Set the Parent node.
	 */
	public void setParent(ExpressionNode parent)
	{
		m_Parent = parent;
	}

	/**
	 * Return the Parent node.
	 */
	public ExpressionNode getParent()
	{
		return m_Parent;
	}

	public boolean hasChildren()
	{
		return m_Children.size() > 0;
	}

	/**
	 * Return an iterator over the child nodes.
	 */
	public Iterator getChildren()
	{
		return m_Children.iterator();
	}

	/**
	 * Traverse a command expression and handle its sub nodes using a node handler.
	 */
	public void traverse(NodeHandler handler) throws OnlineException
	{
		if (this instanceof CommandNode)
		{
			handler.visit((CommandNode)this);
		}
		else if (this instanceof CommandStatementNode)
		{
			handler.visit((CommandStatementNode)this);
		}
		else if (this instanceof CommentNode)
		{
			handler.visit((CommentNode)this);
		}
		else if (this instanceof EOFNode)
		{
			handler.visit((EOFNode)this);
		}
		else if (this instanceof EOSNode)
		{
			handler.visit((EOSNode)this);
		}
		else if (this instanceof OperatorNode)
		{
			handler.visit((OperatorNode)this);
		}
		else if (this instanceof ParameterListNode)
		{
			handler.visit((ParameterListNode)this);
		}
		else if (this instanceof ParameterNode)
		{
			handler.visit((ParameterNode)this);
		}
		else if (this instanceof WhiteSpaceNode)
		{
			handler.visit((WhiteSpaceNode)this);
		}
		else
		{
			handler.visit(this);
		}
		for(Iterator iterator = getChildren(); iterator.hasNext();)
		{
			((ExpressionNode)iterator.next()).traverse(handler);
		}
	}
}
