/*
 * Adapts a SAX2 Attributes object to the older SAX1 AttributeList interface by forwarding each
 * call to the wrapped instance. setAttributes must be called before any getter, because the
 * wrapped field starts out null. print writes each name and value pair to standard output.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;

/**
  * This class is helper class. Changing message type of inner class's method
  */

public class Attributes2List implements AttributeList{
	private Attributes attributes;

	public Attributes2List()
	{
	}
	public void setAttributes(Attributes attributes)
	{
		this.attributes = attributes;
	}
	public int getLength()
	{
		return attributes.getLength();
	}
	public java.lang.String getName(int i)
	{
		// SAX1 has a single name per attribute, so the qualified name is reported rather than the
		// local name.
		return attributes.getQName(i);
	}
	public java.lang.String getType(int i)
	{
		return attributes.getType(i);
	}
	public java.lang.String getValue(int i)
	{
		return attributes.getValue(i);
	}

	public java.lang.String getType(java.lang.String name)
	{
		return attributes.getType(name);
	}
	public java.lang.String getValue(java.lang.String name)
	{
		return attributes.getValue(name);
	}

	public final void print()
	{

		for (int idx = 0; idx < getLength(); idx++)
		{
			String key = attributes.getQName(idx);
			String value = getValue(idx);
			System.out.println("key = "+ key + " value = "+ value);
		}
	}
}
