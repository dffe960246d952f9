package oz.dm.meta.xmldtd;

import oz.dm.util.OZLinkedList;

/**
 * A stack of IONodes along the current path, with the top at the end of the list.
 */
public class NodeStack {

	private OZLinkedList nodes = new OZLinkedList();

	//Pop 
	public IONode Pop() {
		return (IONode) nodes.removeLast();
	}

	//Push
	public void Push(IONode node) {
		nodes.addLast(node);
	}

	//Get Elem by index
	public IONode GetAt(int depth) {	
		if ( depth < 0 )	return null;

		return (IONode) nodes.get(depth);
	}

	//Get Stack Size
	public int GetSize() {
		return nodes.size();
	}	

	public IONode GetTopNode() {
		return (IONode) nodes.getLast();
	}

	/**
	 * Searches from the top down and returns the nearest node at that depth, or null if there is
	 * none.
	 */
	public IONode GetNode(int depth) {
		// 주의, 이는 ioNodeList에서 같은 depth의 노드는 중복
		// 처리하지 않기 때문에 가능하지만 이는 ioNodeList가
		// 잘못 작성될 경우 끊임없는 회귀 오류를 발생할 수 있음에 주의.
		for ( int i=nodes.size()-1; i>=0; i-- ) {
			IONode e = (IONode) nodes.get(i);
			if ( e.depth == depth )	return e;
		}

		return null;
	}
	
	//PrintInfo
	public void PrintInfo() {
		System.out.println();

		System.out.println("<< --- Stack Info --- >>");
		System.out.println("stack size : "+nodes.size());

		for ( int i = 0; i< nodes.size(); i++ ) {
			IONode node = (IONode) nodes.get(i);
			node.PrintInfo();
		}

		System.out.println();
	}

	/**
	 * Prints the info of an empty stack
	 */
	public static void main(String[] args) {

		NodeStack ns = new NodeStack();
		
		ns.PrintInfo();
	}
}
