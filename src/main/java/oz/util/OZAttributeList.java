/*
 * Ordered string name/value list backed by two parallel Vectors, where index i in names matches
 * index i in values; each mutator adds or removes at the same position in both. put keeps names
 * unique by removing an existing entry and appending the new one, so updating a value moves it to
 * the end. The list serves as a SAX AttributeList and serializes through read/write as a count
 * followed by name/value strings. split groups entries by the text before a dot into per-namespace
 * lists.
 */
package oz.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 *
 * <p>Title: OZAttributeList</p>
 * <p>Description: SAX 의 AttributeList 를 구현하는 이름/값 목록 클래스로써
 *                OZDataInputStream 으로부터 읽고 OZDataOutputStream 으로 쓸 수 있다</p>
 */

public final class OZAttributeList 	implements Cloneable, AttributeList
{
	/**
	 * Must stay the same length as values, since getName(i) and getValue(i) pair by index.
	 */
	private Vector names = new Vector();
	private Vector values = new Vector();

	public OZAttributeList(AttributeList p_atlist)
	{
		super();

		setAttributeList(p_atlist);
	}

	public OZAttributeList()
	{
		super();
		names = new Vector();
    values = new Vector();
	}

	public final void put( String p_name,  String p_value )
	{
		int index = -1;
		try
		{
		  // indexOf uses equals, so a null name matches a stored null name; any exception from the
		  // lookup counts as not found, and the entry is just appended.
		  index = names.indexOf( p_name );
		}
		catch( Throwable ex )
		{
			index = -1;
		}

		if( index >= 0 )
		{
			// Removing and then appending moves an updated name to the end: putting a, then b,
			// then a again gives the order b, a.
			names.removeElementAt( index );
			values.removeElementAt( index );
		}
		names.addElement( p_name );
		values.addElement( p_value );
	}

	/**
	 * A missing name gives index -1, which getValue turns into null; a stored null value also
	 * returns null, so null alone cannot tell the two apart.
	 */
	public final String get( String p_name )
	{
		return getValue( names.indexOf( p_name ) );
	}

	public final void clear()
	{
		names.removeAllElements();
		values.removeAllElements();
	}

	public final int length()
	{
		return names.size();
	}

	public final int size()
	{
		return length();
	}

	public final int count()
	{
		return length();
	}

	public final int getLength()
	{
		return names.size();
	}

	public final String getName( int index )
	{
	  try
	  {
		 // Negative or too-large indexes return null instead of throwing; getKey and getValue(int)
		 // follow the same rule.
		 if( index < 0 )
		   return null;
		 return (String)(names.elementAt( index ));
	  }
	  catch( ArrayIndexOutOfBoundsException exc )
	  {
		return null;
	  }
	}

	public final String getKey( int index )
	{
	  try
	  {
		if( index < 0 )
		  return null;
		return (String)( names.elementAt( index ));
	  }
	  catch( ArrayIndexOutOfBoundsException exc )
	  {
		return null;
	  }
	}

	public final String getValue( int index )
	{
	  try
	  {
		 if( index < 0 )
		   return null;
		 return (String)( values.elementAt( index ));
	  }
	  catch(ArrayIndexOutOfBoundsException exc)
	  {
		return null;
	  }
	}

	public final String getValue( String name )
	{
		return getValue( names.indexOf( name ) );
	}

	public final void remove( String key )
	{
		int     index;

		index = names.indexOf( key );
		if( index >= 0 )
		{
			names.removeElementAt( index );
			values.removeElementAt( index );
		}
	}



	// interface AttributeList 의 값을 OZAttributeList에 넣는다
	public final void setAttributeList( AttributeList p_atlist )
	{
		if( p_atlist == null )
			return;

		// clear runs only after the null check, so a null argument keeps the current entries;
		// duplicate names in p_atlist collapse to their last value through put.
		clear();
		int count = p_atlist.getLength();

		for( int i=0; i<count; i++ )
		{
			String attr_name  = p_atlist.getName( i );
			String attr_value = p_atlist.getValue( i );
			put( attr_name, attr_value );
		}
	}


	public final void setAttributeList(OZAttributeList p_atlist)
	{
		if( p_atlist == null )
			return;

			clear();
		int count = p_atlist.getLength();

		for( int i=0; i<count; i++ )
		{
			String attr_name  = p_atlist.getName( i );
			String attr_value = p_atlist.getValue( i );
			put( attr_name, attr_value );
		}
	}

	/**
	 * Merges without clearing, exactly like putAll: existing entries stay, and a matching name
	 * takes the incoming value and moves to the end.
	 */
	public final void addAttributeList( OZAttributeList p_atlist )
	{
		if( p_atlist == null )
			return;

		int count = p_atlist.getLength();
		for( int i=0; i<count; i++ )
		{
			String attr_name  = p_atlist.getName( i );
			String attr_value = p_atlist.getValue( i );
			put( attr_name, attr_value );
		}
	}

	public final void  putAll( OZAttributeList p_atlist )
	{
		if( p_atlist == null )
			return;

		int count = p_atlist.getLength();
		for( int i=0; i<count; i++ )
		{
			String attr_name  = p_atlist.getName( i );
			String attr_value = p_atlist.getValue( i );
			put( attr_name, attr_value );
		}
	}

	/**
	 * Type information is not kept; both overloads return an empty string for any argument.
	 */
	public final String getType( int index )
	{
	  return "";
	}

	public final String getType( String p_str )
	{
	  return "";
	}

	/**
	 * The vectors are copied, so adding or removing in the clone does not touch this list, while
	 * the String elements and namespace are shared.
	 */
	public final Object clone() throws CloneNotSupportedException
	{
		OZAttributeList list;
		list = (OZAttributeList)super.clone();

		list.names  = (Vector)names.clone();
		list.values = (Vector)values.clone();

		return (Object)list;
	}

	public final void read( OZDataInputStream p_is ) throws IOException
	{
		clear();

		// Reads an int count, then for each entry a name string followed by a value string;
		// repeated names in the stream keep only the last value.
		int count = p_is.readInt();
		for( int i=0; i<count; i++ )
			put( p_is.readString(), p_is.readString() );
	}


	public final void write( OZDataOutputStream p_os ) throws IOException
	{
		int len = getLength();

		p_os.writeInt( len );
		for( int i=0; i<len; i++ )
		{
			p_os.writeString( getName(i) );
			p_os.writeString( getValue(i) );
		}
	}

	public final void  writeNames( OZDataOutputStream p_os ) throws Exception
	{
		int len = getLength();

		p_os.writeInt( len );
		for( int i=0; i<len; i++ )
			p_os.writeString( getName(i) );
	}

	/**
	 * Checks one direction only: true when some entry of p_list is missing here or has another
	 * value here. Entries found only in this list are ignored, and a null p_list throws
	 * NullPointerException.
	 */
	public final boolean isDifferentInfoExist( OZAttributeList p_list )
	{
			boolean result = false;
		String    key,value;

		for( int i=0; i<p_list.getLength(); i++ )
		{
				key	  = p_list.getName( i );
				value = p_list.getValue( i );

				// A key missing from this list, or a null value in p_list, counts as different.
				if( this.getValue( key ) == null || !this.getValue( key ).equals( value ) )
			{
			 result = true;
				 break;
			}
		}
		return result;
	}

	/**
	 * Set only by the String constructor or setNamespace; split uses it to label each
	 * per-namespace list.
	 */
	private String namespace = "";  // namespace 명칭

	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public OZAttributeList(String namespace) {
		this.namespace = namespace;

		names = new Vector();
		values = new Vector();
	}

	/**
	 * namespace 가 있는 경우를 분리한다
	 *
	 * @return OZAttributeList[] => namespace 별로 분리된것, 원본(namespace가 없은 것)..
	 */
	public OZAttributeList[] split(){

		// An empty list gives an empty array; a list with no usable dotted name gives a
		// one-element array holding a copy of this list.
		if (length() == 0)
			return new OZAttributeList[0];

		Hashtable namespaces = new Hashtable(); // 몇개의 namespace 가 잇는가 알아내기 위해서
		int pos = -1;
		OZAttributeList dummyList = null;
		String name, ns;

		try {
			dummyList = (OZAttributeList) this.clone();
		} catch (CloneNotSupportedException e) { }

		// namespace 를 구한다.
		for(int i = 0; i < this.length(); i ++) {
			name = this.getKey(i);
			pos = name.indexOf('.');

			// pos > 0 needs at least one character before the first dot, so ".x" defines no
			// namespace.
			if (pos > 0) // 이경우는 이름이 나중에 검색하기 위하여 namespace명칭 뒤에 .이 붙어야 한다.
				namespaces.put(name.substring(0, pos), "");
		}

		if (namespaces.size() < 1) {
			return new OZAttributeList[] {dummyList};
		}

		OZAttributeList nsList = new OZAttributeList();
		Vector resultVec = new Vector(namespaces.size() + 1);  // 기본에 1더 해서 하나는 default ozattributelist를 만든다.
		Enumeration e = namespaces.keys();
		int offset = 0;

		while(e.hasMoreElements()) {
			ns = (String) e.nextElement();  // namespace명
			offset = ns.length() + 1;  // .까지 더해서 만든다.
			OZAttributeList nsAttrList = new OZAttributeList(ns);  // 이경우는 ns명을 기준으로 넘어온다.

			for (int i = 0; i < dummyList.length(); i ++ ) {
				name = dummyList.getKey(i);

				// With namespaces a and ab: "a.x" becomes "x" in list a, and "ab.x" goes only to
				// list ab. "a.b.x" is dropped from every list, because its last dot does not
				// follow the namespace directly and its name has a dot after position 0.
				if (name.startsWith(ns) && name.lastIndexOf(".") == (offset - 1) ) {  // 이경우는 ns뒤에 바로 .이 나와야 한다.
					nsAttrList.put(name.substring(offset), dummyList.getValue(i));  // namespace .뒤의 명칭만 만들어 낸다..
				} else if (name.indexOf('.') <= 0){
					// Names with no dot, or with a dot at position 0, go to the default list. This
					// branch runs once per namespace, but put keeps each name only once.
					nsList.put(name, dummyList.getValue(i));  // 이경우는 ns가 존제하지 않는 곳
				}
			}
			resultVec.add(nsAttrList);

		}

		// Namespace lists come first, in Hashtable enumeration order rather than insertion order;
		// the default list is added last, and only when it is non-empty.
		if (nsList.length() > 0)
			resultVec.add(nsList);

		// vector를 배열로 바꾸어서 copy..
		OZAttributeList[] result = new OZAttributeList[resultVec.size()];
		resultVec.copyInto(result);
		return result;
	}

	/**
	 * OZAttributeList 를 hashtable 로 옮겨준다
	 */
	public Hashtable toHashtable() {
		// Hashtable rejects null keys and values, so a null name or value here throws
		// NullPointerException.
		Hashtable h = new Hashtable();
		for (int i = 0; i < this.length(); i ++) {
			h.put(getKey(i), getValue(i));
		}
		return h;
	}
}
