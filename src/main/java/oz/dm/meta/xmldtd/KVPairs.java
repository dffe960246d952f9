/*
 * Holds one key together with a list of value sets, where each set is an OZLinkedList of
 * ValueNode. The constructor seeds the list with a first set, and IONode.SetPairSet appends
 * further sets for a repeated key. ValueTrim prunes redundant null nodes inside each set, and
 * WriteInfo dumps every node.
 */
package oz.dm.meta.xmldtd;

import java.io.PrintStream;

import oz.dm.util.OZLinkedList;

public class KVPairs {

	public String key;
	public OZLinkedList value;	

	//construct
	public KVPairs(String key, OZLinkedList valNode) {

		this.key = key;
		this.value = new OZLinkedList();
		this.value.addLast(valNode);
	}

	//PrintInfo
	public void PrintInfo() {
		
		System.out.println();

		System.out.println("<< --- KVPairs Entry --- >>");
		System.out.println("Key   : "+ key);

		for ( int i=0; i< value.size(); i++ ) {

			OZLinkedList tmp  =(OZLinkedList) value.get(i);
			System.out.println("["+i+"] Set");

			for ( int j=0; j< tmp.size(); j++) {
				ValueNode vn = (ValueNode) tmp.get(j);
			}
		}

		System.out.println();
	}

	//Delete null-valued nodes that repeat the id and pid of the preceding node
	public void ValueTrim(int offset) {
		
		for ( int i=0; i< value.size(); i++ ) {

			OZLinkedList tmp  =(OZLinkedList) value.get(i);

			if ( tmp.size() <= 0 )
				continue;

			//비교하고자 할 기준 노드 및 비교대상 노드들을 고려한다.
			ValueNode chk = (ValueNode) tmp.get(0);

			ValueNode vn = null;
			// The loop runs only while offset is below the set's size, so smaller sets are left
			// untouched. Example: A(id 3, pid 2, "x"), B(3, 2, null), C(3, 2, null) gives removal
			// of B, then C, keeping just A.
			for ( int j=1; offset < tmp.size() && j< tmp.size(); ) {				
				vn = (ValueNode) tmp.get(j);
					
				if (vn!=null) {
					
					if ( vn.id > 0 && vn.pid > 0 && chk.id == vn.id && chk.pid == vn.pid && vn.value == null ) {				
						tmp.remove(j);
					} else {
						chk = vn;		
						j++;
					}
				}					
			}
		}
	}

	//PrintInfo
	public void WriteInfo(PrintStream out) {
		
		out.println();

		out.println("<< --- KVPairs Entry --- >>");
		out.println("Key   : "+ key);

		for ( int i=0; i< value.size(); i++ ) {

			OZLinkedList tmp  =(OZLinkedList) value.get(i);
			out.println("["+i+"] Set");

			for ( int j=0; j< tmp.size(); j++) {
				ValueNode vn = (ValueNode) tmp.get(j);
				
				vn.WriteInfo(out);
			}
		}

		out.println();
	}
	
}
