/*
 * Callbacks that NodeStack invokes as a node's scope opens, its children attach and the scope
 * closes.
 */
package oz.script.node;

public interface NodeHandler {

  void enter();

  void exit();

  void visit(NodeHandler from);

  void visitCount(NodeHandler from, int which);
}
