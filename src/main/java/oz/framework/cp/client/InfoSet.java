/*
 * Plain holder of request settings: the names, parameters, compression, refresh, type, fetch,
 * cache and per-set row-limit options.
 */
package oz.framework.cp.client;

import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;

class InfoSet
{
	public String odiName = null;
	public String categoryName = null;
	public Parameter[] parameters = null;
	public boolean doCompress;
	public boolean forceRefresh;
	public int dmType;
	public int fetchMode;
	public MaxRowsOfSet[] maxRows;
	public int cacheType;
}
