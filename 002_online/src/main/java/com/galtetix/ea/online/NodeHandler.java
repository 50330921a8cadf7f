package com.galtetix.ea.online;

/**
 * Visitor of the nodes of a command expression, called by ExpressionNode.traverse for each node
 * in document order.
 */
public interface NodeHandler
{
	public void visit(ExpressionNode node) throws OnlineException;

	public void visit(CommandStatementNode node) throws OnlineException;

	public void visit(CommandNode node) throws OnlineException;

	public void visit(ParameterListNode node) throws OnlineException;

	public void visit(ParameterNode node) throws OnlineException;

	public void visit(OperatorNode node) throws OnlineException;

	public void visit(WhiteSpaceNode node) throws OnlineException;

	public void visit(CommentNode node) throws OnlineException;

	public void visit(EOSNode node) throws OnlineException;

	public void visit(EOFNode node) throws OnlineException;
}
