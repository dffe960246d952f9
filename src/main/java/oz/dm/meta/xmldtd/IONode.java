package oz.dm.meta.xmldtd;

import java.io.PrintStream;

import oz.dm.util.OZLinkedList;
import org.apache.xerces.dom.DeferredCDATASectionImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one element of the grammar tree while XML values are collected: its path, the attributes
 * to read, and the values gathered from the current DOM node and its children.
 */
public class IONode {


	public String parentAbsPath;
	public String myAbsPath;
	public String elementName;
	private OZLinkedList attrList;	//attribute name list

	public int depth;

	
	public String dataTypeName = "string";	

	public short imgType;

	//auto generated operators id
	public int id = XMLDataSet.ID++;
	
	//collected value set and final proc value vars., values depends on tree structure
	private OZLinkedList valueSet;	//List of ValueNode
	private OZLinkedList pairSet;	//List of KVPairs

	//Instance variables ( to reference concrete entry of xml file )
	public Node nodePtr;

	//Instance variables ( check value variables , used in getValue )
	public boolean aflag = false;
	public boolean eflag = false;

	ListState state;
	
	//-- Initial Methods ---------------------------------

	//construct
	public IONode() {
		valueSet = new OZLinkedList();
		pairSet = new OZLinkedList();
		attrList = null;
		nodePtr = null;
	}

	/**
	 * The attribute list is created lazily, so GetAttrs returns null until the first name is
	 * added, and GetValue with aflag set needs at least one call here first.
	 */
	public void AddAttrs(String attrName) {
		
		if ( attrList == null )	attrList = new OZLinkedList();

		attrList.addLast(attrName);
	}

	public OZLinkedList GetAttrs() {
		return attrList;
	}

	//작업 위치 초기화
	public void InitState() {

		//each linked list set size ?
		state = new ListState();

		OZLinkedList s = new OZLinkedList();
		for ( int i=0 ; i< pairSet.size(); i++) {
			KVPairs elem = (KVPairs) pairSet.get(i);

			s.addLast(new Integer(elem.value.size()));
		}
		
		state.SetState(s);

	}

	//set size
	//repetitive child node, unique id
	public OZLinkedList GetInitValueSet(int uid) {

		OZLinkedList vs = new OZLinkedList();

		int id = 0;
		//setting set elements..
		for ( int i=0; i< pairSet.size(); i++) {
			KVPairs elem = (KVPairs) pairSet.get(i);
		
			// Every KVPairs holds at least one set because its constructor adds one, so index 0
			// exists.
			OZLinkedList value = (OZLinkedList) elem.value.get(0);					

			for ( int j=0; j< value.size(); j++ )
				vs.addLast((ValueNode) value.get(j));				
		}
		
		for ( int i = 0; i < valueSet.size(); i++ ) {
			ValueNode elem = (ValueNode) valueSet.get(i);
			//setting pid
			elem.pid = uid;
			vs.addLast(elem);
		}

		return vs;	
	}

	//get value set from pairSet && valueSet
	public OZLinkedList GetNextValueSet(int uid) {

		state.ResetHandle();

		int[] ss = state.NextState();

		if ( ss == null ) return null;
		
		OZLinkedList vs = new OZLinkedList();
		
		int id = 0;
		//setting set elements..
		for ( int i=0; i< pairSet.size(); i++) {
			KVPairs elem = (KVPairs) pairSet.get(i);
		
			
			// A negative index means this key has no set in this combination, so blanks are added,
			// one per value in set 0, to keep the column count the same as the other rows.
			if ( ss[i] < 0 ) {
				//set empty linked list node ( null-value place holder added)
				OZLinkedList value = (OZLinkedList) elem.value.get(0);

				for ( int j=0; j< value.size(); j++) {
					ValueNode empty = new ValueNode();
					empty.value = new String("");
					vs.addLast(empty);
				}
			} else {
				OZLinkedList value = (OZLinkedList) elem.value.get(ss[i]);					

				for ( int j=0; j< value.size(); j++ )
					vs.addLast((ValueNode) value.get(j));
			}
		}
		
		for ( int i = 0; i < valueSet.size(); i++ ) {
			ValueNode elem = (ValueNode) valueSet.get(i);
			//setting pid
			elem.pid = uid;
			vs.addLast(elem);
		}
		
		return vs;
	}
	
	//Clear for next data set collecting
	public void ClearSet() {
		valueSet.clear();
		pairSet.clear();

	}

	//Grammer tree의 하부 작업을 하고 그 결과들의 부모 결과로서
	//ValueNode Object 집합의 List를 입력받아서 처리한다.
	//방식은 오른쪽 형제펠는 하나의 부모 요소를 가지고 있다.
	//각 pair는 key값으로서 항목의 절대경로를 갖고 각각의 값은
	//항목의 자손에게서 얻어진 결과의 집합이며 또한 복합 데이터
	//이다. 또한 주목할 것은 이 복합데이터는 형제 요소들에 의한
	//결과만으로 구성이 된다.
	//occur가 *와 ?인 경우 그리고 +인 경우따라서 동작이 다른데 주의
	//여기서는 이러한 구분 없이 수행한다.
	//
	//이는 데이터 집합에서처럼 *와 ?인 경우 그리고 +인 경우가
	//같다고 생각하면 된다. 부모 요소의 속성을 참조하는 독특한 경우도
	//이 테이블로서 처리할 수 있다.
	public void SetPairSet(String key, OZLinkedList vs) {

		boolean flag = false;
		KVPairs newKV = null;
		for ( int i=0; i< pairSet.size(); i++ ) {
			
			KVPairs kv = (KVPairs) pairSet.get(i);

			if ( XMLUtil.compare(key,kv.key) ) {
				kv.value.addLast(vs);
				flag = true;
				break;
			}
		}

		if ( !flag ) {
			newKV = new KVPairs(key,vs);
			pairSet.addLast(newKV);			
		}
	}
	
	//right-hand sibling
	public boolean GetSibling() {

		boolean ret = false;

		if ( nodePtr == null ) return false;

		Node tmp = nodePtr.getNextSibling();
		
		//search next sibling node with the same element name
		while ( tmp != null ) {
			if ( XMLUtil.compare(tmp,elementName) ){
				nodePtr = tmp;
				ret = true;
				id = XMLDataSet.ID++;
				break;
			}
			tmp = tmp.getNextSibling();
		}

		return ret;
	}	
	
	//get linked list having child nodes info;
	//don't call this method in terminal node
	public OZLinkedList GetChildPairSet() {
		return pairSet;
	}

	/**
	 * Removes the value at offset when it is null or only whitespace; an offset out of range is
	 * ignored.
	 */
	private void trimBlankValue(int offset) {
		
		if ( valueSet.size() <= offset || offset < 0 )
			return;
			
		ValueNode vn = (ValueNode) valueSet.get(offset);
		
		String tmp = new String((vn.value == null?"":vn.value));
		
		tmp.replace('\n',' ');
		tmp.replace('\t',' ');
		
		if ( tmp.trim().equals("") ) {
			valueSet.remove(offset);
		}
		
		return;
	}
	
	//Get Node Value from refered Node instance
	public void GetValue() {

		// Nodes with imgType 1 are printed as virtual and contribute no values of their own.
		if ( imgType == 1 )
			return;

		// With no matching DOM node, blank values still fill every expected column so rows stay
		// aligned.
		if ( nodePtr == null ) {
		 	if ( eflag ) {
				ValueNode vn = new ValueNode();
				vn.value = new String("");
				vn.id = id;
			 	valueSet.addLast(vn);
			}
			if ( aflag )
				for ( int n=0; n< attrList.size(); n++ ) {
					ValueNode vn = new ValueNode();
					vn.value = new String("");
					vn.id = id;
				 	valueSet.addLast(vn);
				}
			return;
		}

		//요소값에 대한 저장, 추출 과정
		if ( eflag == true ) {
			//Data of nodePtr to get
			NodeList nodeListValue = nodePtr.getChildNodes();

			//get null data of <> tag (exp <ss></ss>)
			if ( nodeListValue.getLength() == 0 ) {
				ValueNode vn = new ValueNode();
				vn.value = new String("");
				vn.id = id;
			 	valueSet.addLast(vn);
				
			} else {
			
				boolean cdata = false;
				for ( int i=0; i< nodeListValue.getLength() ; i++) {
					Node ntmp = nodeListValue.item(i);
	
					ValueNode vn = new ValueNode();
	
					vn.value = ntmp.getNodeValue();
	
					vn.id = id;
	
					// Whitespace-only text becomes null here, which KVPairs.ValueTrim later drops
					// as a repeat.
					if ( vn.value != null && "".equals(vn.value.trim())) {
						vn.value = null;//trim and replace blank -> null
					}
					
					valueSet.addLast(vn);

					//explicit CDATA 
					if ( ntmp instanceof DeferredCDATASectionImpl ) {
						// For a CDATA node the blank text just before it is dropped; when the next
						// non-CDATA node follows, the blank text just after it goes too. For
						// example text, CDATA, text keeps only the CDATA value when both texts are
						// blank.
						trimBlankValue(valueSet.size() - 2);
						cdata = true;
					} else {
						
						int size = valueSet.size();
						if (cdata) {
							trimBlankValue(size - 1);
						}
						cdata = false;
					}
				}
			}
		}

		//Atrribute 값에 대한 저장, 추출과정 (for iterartor)
		if ( aflag == true ) {
			
			NamedNodeMap nodeMapValue = nodePtr.getAttributes();

				
			for ( int k=0; k< attrList.size(); k++ ) {
				
				String attrKey = (String) attrList.get(k);

				boolean existAttr = false;
				//가져오고자 하는 속성이 현재 참조 노드에 존재하는지 여부
				for ( int i = 0; i< nodeMapValue.getLength(); i++) {
					
					Attr attr = (Attr) nodeMapValue.item(i);
	
					if ( XMLUtil.compare(attr,attrKey) ) {

						String val = attr.getNodeValue();
						ValueNode vn = new ValueNode();
						vn.id = id;

						if ( val == null )
							vn.value = new String("");
						else
							vn.value = val;

						valueSet.addLast(vn);
						existAttr = true;
					}
				}
				// A missing attribute still gives one blank value so the column count matches
				// attrList.
				if ( !existAttr ) {
					ValueNode vn = new ValueNode();
					vn.id = id;
					vn.value = new String("");
					valueSet.addLast(vn);

				}
			}
		}
	}
	//-- Debugging method ------------------------------------------------------

	//Information print
	public void PrintInfo() {

		int i;
					
		System.out.println();

		System.out.println("<< --- IONode Entry Description --- >>");
		System.out.println("parent abs path : "+parentAbsPath);
		System.out.println("my abs path     : "+myAbsPath);
		System.out.println("element name    : "+elementName);
		System.out.println("depth           : "+depth);
		System.out.println("id              : "+id);

		if ( imgType == 0 )
			System.out.println("IMG TYPE        :  real");
		else 
			System.out.println("IMG TYPE        :  virtual");

		System.out.println("To chkeck attrs ==>");
		if ( attrList != null ) {
			for ( i=0; i< attrList.size(); i++ ) {
				String attr = (String) attrList.get(i);
				System.out.println("\t attribute name : "+attr);
			}
		}

		System.out.println("Value Set ==>");
		if ( valueSet != null ) {
			for ( i=0; i< valueSet.size(); i++ ) {
				ValueNode v = (ValueNode) valueSet.get(i);
				System.out.println("\t value : "+v.value);
			}
		}

		System.out.println("Pair Set ==>("+pairSet.size()+")");
		if ( pairSet != null ) {
			for ( i=0; i< pairSet.size(); i++) {

				KVPairs pr = (KVPairs) pairSet.get(i);
			}
		}

		System.out.println("flag set");
		System.out.println("\taflag : "+aflag);
		System.out.println("\teflag : "+eflag);
		
		System.out.println("Node Pointer : "+nodePtr);
		
		System.out.println();
	}

	//delete ValueNode having blank string...
	public void ValueTrim(int offset) {
		if ( pairSet != null ) {
			for ( int i=0; i< pairSet.size(); i++) {

				KVPairs pr = (KVPairs) pairSet.get(i);
				pr.ValueTrim(offset);				
			}
		}		
	}
	
	
	//Information print
	public void WriteInfo(PrintStream out) {

		int i;
					
		out.println();

		out.println("<< --- IONode Entry Description --- >>");
		out.println("parent abs path : "+parentAbsPath);
		out.println("my abs path     : "+myAbsPath);
		out.println("element name    : "+elementName);
		out.println("depth           : "+depth);
		out.println("id              : "+id);

		if ( imgType == 0 )
			out.println("IMG TYPE        :  real");
		else 
			out.println("IMG TYPE        :  virtual");
		
		out.println("To chkeck attrs ==>");
		if ( attrList != null ) {
			for ( i=0; i< attrList.size(); i++ ) {
				String attr = (String) attrList.get(i);
				out.println("\t attribute name : "+attr);
			}
		}

		out.println("Value Set ==>");
		if ( valueSet != null ) {
			for ( i=0; i< valueSet.size(); i++ ) {
				ValueNode v = (ValueNode) valueSet.get(i);
				out.println("\t value : "+v.value);
			}
		}

		out.println("Pair Set ==>("+pairSet.size()+")");
		if ( pairSet != null ) {
			for ( i=0; i< pairSet.size(); i++) {

				KVPairs pr = (KVPairs) pairSet.get(i);
				pr.WriteInfo(out);
			}
		}

		out.println("flag set");
		out.println("\taflag : "+aflag);
		out.println("\teflag : "+eflag);
		
		out.println("Node Pointer : "+nodePtr);
		
		out.println();
	}

	
}
