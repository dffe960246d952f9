/*
 * Wraps one raw Hashtable, created empty when the table is constructed.
 */
package oz.server.monitor;

import java.util.Hashtable;

class ObjectTable
{

	private Hashtable entries;

	ObjectTable()
	{
		this.entries = new Hashtable();
	}
}
