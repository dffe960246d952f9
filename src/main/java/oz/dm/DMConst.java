/*
 * Integer and byte constants for data module modes, fetch types and codes, plus two lookups that
 * map the seven mode and fetch names to their values and back. Several constants share values:
 * DM_CONCURRENT_FETCH, REAL_TIME_SET_LIST, RTP_BASE, RT_FACTOR and DBS all equal 16;
 * DM_BATCH_FETCH, BATCH_SET_LIST and SBS equal 17; and DM_CLIENT_USE_NORMAL, MEMORY and FILE equal
 * REPORT, APPLICATION and ALL.
 */
package oz.dm;


public final class DMConst {
	public static final int DM_INVALID = -1;
	
	public static final int DM_CLIENT_USE_NORMAL		= 1;
	public static final int DM_CLIENT_USE_MEMORY		= 2;
	public static final int DM_CLIENT_USE_FILE		= 3;
	
	/**
	 * Listed in the order of the fetch codes, so index DM_BATCH_FETCH - DM_FETCH_CONST_BASE (1)
	 * holds "DM_BATCH_FETCH".
	 */
	public static final String fetch_type_name[] = {
		"DM_CONCURRENT_FETCH"
		,"DM_BATCH_FETCH"
	};

	/**
	 * 0x10 is 16, so the concurrent fetch code is 16 and the batch code 17.
	 */
	public static final int DM_FETCH_CONST_BASE		= 0x10;
	
	public static final int DM_CONCURRENT_FETCH		= DM_FETCH_CONST_BASE;
	public static final int DM_BATCH_FETCH			= DM_FETCH_CONST_BASE+1;

	public static final int DM_SERVER_USE_MEMORY		= 0x20;
	public static final int DM_SERVER_USE_FILE		= 0x21;


	public static final int REAL_TIME_SET_LIST = DM_FETCH_CONST_BASE;
	public static final int BATCH_SET_LIST = (DM_FETCH_CONST_BASE + 1);

	public static final int REPORT                                = 1;
	public static final int APPLICATION                           = 2;
	public static final int ALL                                   = 3;

	public static final int NOT_DEFINED							  = 0;

	public static final byte RTP_BASE = DM_FETCH_CONST_BASE;

	public static final byte DBS = 16;
	public static final byte SBS = 17;
	public static final byte IAR = 18;
	public static final byte ALR = 19;
	public static final byte SBC = 20;
	public static final byte DBC = 21;

	public static final byte EXCPT = 26;
	
	public static final int RT_FACTOR = RTP_BASE;

	/**
	 * Needs an exact, case-sensitive match on the constant's own name; anything else, such as
	 * "dm_batch_fetch", throws, and a null str throws NullPointerException.
	 */
	public static final int StringToConst(String str) throws Exception
	{
		if( str.equals("DM_CLIENT_USE_MEMORY") ) 
			return DMConst.DM_CLIENT_USE_MEMORY;
		else if( str.equals("DM_CLIENT_USE_FILE") ) 
			return DMConst.DM_CLIENT_USE_FILE;
		else if( str.equals("DM_CLIENT_USE_NORMAL") ) 
			return DMConst.DM_CLIENT_USE_NORMAL;

		else if( str.equals("DM_SERVER_USE_MEMORY") ) 
			return DMConst.DM_SERVER_USE_MEMORY;
		else if( str.equals("DM_SERVER_USE_FILE") ) 
			return DMConst.DM_SERVER_USE_FILE;
		else if( str.equals("DM_CONCURRENT_FETCH") ) 
			return DMConst.DM_CONCURRENT_FETCH;
		else if( str.equals("DM_BATCH_FETCH") ) 
			return DMConst.DM_BATCH_FETCH;
		else
			throw new Exception("Error: unknwon DM const string: '" + str + "'");
	}

	/**
	 * Inverse of StringToConst over the same seven values; because values are shared, REPORT (1)
	 * comes back as "DM_CLIENT_USE_NORMAL" and DBS (16) as "DM_CONCURRENT_FETCH".
	 */
	public static final String ConstToString(int n) throws Exception
	{

		if( n == DM_CLIENT_USE_MEMORY ) 
			return "DM_CLIENT_USE_MEMORY";
		else if( n == DM_CLIENT_USE_FILE ) 
			return "DM_CLIENT_USE_FILE";
		else if( n == DM_CLIENT_USE_NORMAL ) 
			return "DM_CLIENT_USE_NORMAL";

		else if( n == DM_SERVER_USE_MEMORY ) 
			return "DM_SERVER_USE_MEMORY";
		else if( n == DM_SERVER_USE_FILE ) 
			return "DM_SERVER_USE_FILE";
		else if( n == DM_CONCURRENT_FETCH ) 
			return "DM_CONCURRENT_FETCH";
		else if( n == DM_BATCH_FETCH ) 
			return "DM_BATCH_FETCH";
		else
			throw new Exception("Error: unknwon DM const: " + n);
	}
}
