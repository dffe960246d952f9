/*
 * Builds a tree bottom-up on a stack of node handlers grouped into nested scopes. beginScope saves
 * the current base and makes the current depth the new base, so nodes pushed afterwards belong to
 * that scope. Each unwind or restoreBase pops one saved base, so each must pair with exactly one
 * earlier beginScope. A closing unwind hands the scope's children to its node, pushes that node
 * back as a single entry, and sets done to show whether the last unwind closed a node.
 */
package oz.script.node;

import java.util.Stack;

public class NodeStack {

  private Stack nodes = new Stack();
  private Stack savedBases = new Stack();
  private int depth = 0;
  private int base = 0;
  private boolean done;

  NodeStack() {
  }

  void push(NodeHandler node) {
    nodes.push(node);
    depth++;
  }

  NodeHandler pop() {
    // If popping drops below the current base, the scope has been emptied past its start, so the
    // enclosing base is restored.
    if (--depth < base) {
      base = ((Integer) savedBases.pop()).intValue();
    }
    return (NodeHandler) nodes.pop();
  }

  int pendingCount() {
    return depth - base;
  }

  void restoreBase(NodeHandler node) {
    while (depth > base) {
      pop();
    }
    base = ((Integer) savedBases.pop()).intValue();
  }

  void beginScope(NodeHandler node) {
    savedBases.push(new Integer(base));
    base = depth;
    node.enter();
  }

  /**
   * Children come off newest first, and visitCount receives the remaining count. With count 2, the
   * last pushed child gets index 1 and the first gets 0.
   */
  void unwind(NodeHandler node, int count) {
    base = ((Integer) savedBases.pop()).intValue();
    // Pop count nodes and hand each to the given node
    while (count-- > 0) {
      NodeHandler n = pop();
      n.visit(node);
      node.visitCount(n, count);
    }
    node.exit();
    push(node);
    done = true;
  }

  void unwind(NodeHandler node, boolean test) {
    if (test) {
      int count = pendingCount();
      base = ((Integer) savedBases.pop()).intValue();
      // Pop count nodes and hand each to the given node
      while (count-- > 0) {
        NodeHandler n = pop();
        n.visit(node);
        node.visitCount(n, count);
      }
      node.exit();
      push(node);
      done = true;
    } else {
      base = ((Integer) savedBases.pop()).intValue();
      done = false;
    }
  }
}
