/*
 * Builds an expression tree bottom-up from a node stack split into nested scopes. enter saves the
 * current base on indexStack and opens a scope at the current size. runRepeated pops a given count
 * of nodes and completeScope with true pops the whole scope; each popped node is attached to the
 * scope node with indices counting down from the top, and the scope node is then pushed as one
 * entry. root returns the bottom entry.
 */
package oz.script.builtin;

import java.util.Stack;

public class ExprStack {

	private Stack stack = new Stack();
	private Stack indexStack = new Stack();
	private int size = 0;
	private int base = 0;
	private boolean repeating;

	ExprStack() {		
	}

	public ExprNode root() {
		return (ExprNode)stack.elementAt(0);
	}

	void push(ExprNode expr) {
		stack.push(expr);
		++size;
	}

	ExprNode pop() {
		// Dropping below the base restores the enclosing scope's base from indexStack.
		if (--size < base) {
			base = ((Integer)indexStack.pop()).intValue();
		}
		return (ExprNode)stack.pop();
	}
		
	int depth() {
		return size - base;
	}

	void unwind(ExprNode expr) {
		while (size > base) {
			pop();
		}
		base = ((Integer)indexStack.pop()).intValue();
	}

	void enter(ExprNode expr) {
		indexStack.push(new Integer(base));
		base = size;
		expr.enterScope();
	}

	void runRepeated(ExprNode expr, int i) {
		base = ((Integer)indexStack.pop()).intValue();
		while (i-- > 0) {
			ExprNode child = pop();
			child.attach(expr);
			expr.attachRepeated(child, i);
		}
		expr.exitScope();
		push(expr);
		repeating = true;
	}

	void completeScope(ExprNode expr, boolean b) {
		if (b) {
			int len = depth();
			base = ((Integer)indexStack.pop()).intValue();
			while (len-- > 0) {
				ExprNode child = pop();
				child.attach(expr);
				expr.attachRepeated(child, len);
			}
			expr.exitScope();
			push(expr);
			repeating = true;
		} else {
			base = ((Integer)indexStack.pop()).intValue();
			repeating = false;
		}
	}
}
