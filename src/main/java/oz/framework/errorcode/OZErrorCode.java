/*
 * Defines the numeric error codes used across the framework as public static final int constants,
 * plus one helper that builds a "cannot find" message. Each code is an eight-digit decimal number.
 * The leading two digits name a broad area: 10 for the data-module, manager, security and protocol
 * codes, and then 11 through 27 for later areas. The middle digits name a module or sub-module,
 * and the last digits name the specific failure. A block usually opens with a value ending in 000
 * for its general failure, and its specific codes count up from there.
 */
package oz.framework.errorcode;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that reads it.
 * After changing a number here, every such class must be recompiled or it keeps the old number.
 * Because they are constants, the codes can also serve as switch case labels, and a switch listing
 * two constants with the same value will not compile. Java never checks that constants hold
 * different values, so a new code must take a number not already used in this class.
 */
public class OZErrorCode {
	////////////////////////////////////////////////////////////////////
	// User e-Form
	////////////////////////////////////////////////////////////////////
	
	public static final int MDUL_DM_GENERAL= 10101000;
	/**
	 * Specific data-module codes count up in the last three digits from the 10101000 base above,
	 * from 10101001 here to 10101019 for the writer error. A new general code would take 10101020
	 * to stay inside this block.
	 */
	public static final int MDUL_DM_GENERAL_CREATE_MODULE= 10101001;
	public static final int MDUL_DM_GENERAL_SEND_MODULE= 10101002;
	public static final int MDUL_DM_GENERAL_NO_DATASET_NAME= 10101003;
	public static final int MDUL_DM_GENERAL_WRONG_PARAM_SYNTAX= 10101004;
	public static final int MDUL_DM_GENERAL_DYNAMIC_FIELDINFO= 10101005;
	public static final int MDUL_DM_GENERAL_READ_FROM_RESULTSET= 10101006;
	public static final int MDUL_DM_GENERAL_WRITE_IN_BUFFER= 10101007;
	public static final int MDUL_DM_GENERAL_SCRIPT_COMPLIE= 10101008;
	public static final int MDUL_DM_GENERAL_HTTP_URL_READ= 10101009;
	public static final int MDUL_DM_GENERAL_HTTP_INVALID_URL= 10101010;
	public static final int MDUL_DM_GENERAL_FILE_NOT_FOUND= 10101011;
	public static final int MDUL_DM_GENERAL_FILE_IOERROR= 10101012;                       // Common
	public static final int MDUL_DM_GENERAL_NO_PARAM_VALUE= 10101013;
	public static final int MDUL_DM_GENERAL_MESSAGE_SETTING= 10101014;
	public static final int MDUL_DM_GENERAL_HTTP_SESSION_NOT_FOUND= 10101015;
	public static final int MDUL_DM_GENERAL_INPUTSTREAM_IOERROR= 10101016;               // Common
	public static final int MDUL_DM_GENERAL_OUTPUTSTREAM_IOERROR= 10101017;			   // Common
	public static final int MDUL_DM_GENERAL_READER_IOERROR= 10101018;			           // Common
	public static final int MDUL_DM_GENERAL_WRITER_IOERROR= 10101019;                    // Common
	
	/**
	 * Each data-source kind takes its own thousand inside 101xxxxx: 10101xxx general, 10102xxx
	 * relational database, 10103xxx UDS, 10104xxx MSI, 10105xxx SAP, 10106xxx group, 10107xxx
	 * convert, 10108xxx HC, 10109xxx CSV and 10110xxx XML. Each base ends in 000, so a code
	 * divided by 1000 gives its block, for example 10102007 / 1000 = 10102.
	 */
	public static final int MDUL_DM_RDB= 10102000;
	public static final int MDUL_DM_RDB_CONNECTION_BY_ALIAS= 10102001;
	public static final int MDUL_DM_RDB_CONNECTION_NOR= 10102002;
	public static final int MDUL_DM_RDB_CONNECTION_ETC= 10102003;
	public static final int MDUL_DM_RDB_CREATE_PREPARE_STMT= 10102004;
	public static final int MDUL_DM_RDB_CREATE_STATEMENT= 10102005;
	public static final int MDUL_DM_RDB_CREATE_PREPARED_QUERY= 10102006;
	public static final int MDUL_DM_RDB_EXECUTE_QUERY= 10102007;
	public static final int MDUL_DM_RDB_NO_CONNECTION= 10102008;
		
	public static final int MDUL_DM_UDS= 10103000;
	/**
	 * The UDS and MSI blocks use the same name suffixes in the same order at 001 to 004 (NO_CLASS,
	 * CLASS_ILACCESS, STORE_CREATE, STORE_INVOKE). The last three digits therefore mark the same
	 * step in either block, for example 10103004 and 10104004.
	 */
	public static final int MDUL_DM_UDS_NO_CLASS= 10103001;
	public static final int MDUL_DM_UDS_CLASS_ILACCESS= 10103002;
	public static final int MDUL_DM_UDS_STORE_CREATE= 10103003;
	public static final int MDUL_DM_UDS_STORE_INVOKE= 10103004;
	public static final int MDUL_DM_UDS_NO_RESULTSET= 10103005;
	public static final int MDUL_DM_UDS_CREATE_UDS_RESULTSET= 10103006;
	public static final int MDUL_DM_UDS_NOT_INIT_YET= 10103007;
	
	public static final int MDUL_DM_MSI= 10104000;
	public static final int MDUL_DM_MSI_NO_CLASS= 10104001;
	public static final int MDUL_DM_MSI_CLASS_ILACCESS= 10104002;
	public static final int MDUL_DM_MSI_STORE_CREATE= 10104003;
	public static final int MDUL_DM_MSI_STORE_INVOKE= 10104004;
	public static final int MDUL_DM_MSI_NO_IMPL= 10104005;
	
	public static final int MDUL_DM_SAP= 10105000;
	/**
	 * These SAP codes belong to the data-module range 10105xxx. The SAP manager codes further down
	 * form a separate block at 16001xxx, so the two SAP ranges share no values.
	 */
	public static final int MDUL_DM_SAP_CONNECT= 10105001;
	public static final int MDUL_DM_SAP_FAIL_TO_CREATE_FUNCTION= 10105002;
	public static final int MDUL_DM_SAP_FAIL_TO_CREATE_REPOSITORY= 10105003;
	public static final int MDUL_DM_SAP_NULL_SID= 10105004;
	
	public static final int MDUL_DM_GROUP= 10106000;
	public static final int MDUL_DM_GROUP_NO_SOURCESET= 10106001;
	public static final int MDUL_DM_GROUP_READ_FROM_SOURCESET= 10106002;
	public static final int MDUL_DM_GROUP_SAME_SOURCE_MASTER= 10106003;
	public static final int MDUL_DM_GROUP_SOURCEFIELD_CALC= 10106004;
	public static final int MDUL_DM_GROUP_SOURCESET_BIND= 10106005;
	
	public static final int MDUL_DM_CONVERT= 10107000;
	public static final int MDUL_DM_CONVERT_I_HC_TRANCE= 10107001;
	
	public static final int MDUL_DM_HC= 10108000;
	public static final int MDUL_DM_HC_READ_AGENT= 10108001; 

    public static final int MDUL_DM_CSV= 10109000;
    public static final int MDUL_DM_CSV_UNSUPPORTED_ENCODE= 10109001;
    public static final int MDUL_DM_CSV_READ_DATA= 10109002;
    public static final int MDUL_DM_CSV_NO_FIELDINFO= 10109003;
    public static final int MDUL_DM_CSV_CHECK_ERROR= 10109004;
    public static final int MDUL_DM_CSV_FILE_IOERROR= 10109005;   // Common
    
    public static final int MDUL_DM_XML= 10110000;
    public static final int MDUL_DM_XML_NO_ELEMENT_TO_SETNAME= 10110001;
    public static final int MDUL_DM_XML_READ_DOC= 10110002;
    public static final int MDUL_DM_XML_INVALID_FORMAT= 10110003;
    public static final int MDUL_DM_XML_PARSE_ERROR= 10110004; 
    public static final int MDUL_DM_XML_MAKE_PARSER= 10110005;
	/**
	 * The store-initialisation code continues the XML run at 10110006 rather than opening a new
	 * block.
	 */
	public static final int MDUL_DM_XML_STORE_INIT_ERROR= 10110006;
	
	// ParamLoader
	public static final int MDUL_DM_PARAMLOADER= 10120000;
	/**
	 * From the parameter loader on, sub-blocks step by ten thousand instead of one thousand:
	 * 10120xxx parameter loader, 10130xxx parameter info, 10140xxx configuration loader, 10150xxx
	 * data set, 10160xxx file system and network, 10170xxx XML parser.
	 */
	public static final int MDUL_DM_PARAMLOADER_NOFILE= 10120001;
	public static final int MDUL_DM_PARAMLOADER_READ= 10120002;
	public static final int MDUL_DM_PARAMLOADER_INVALID_FORM= 10120003;
	public static final int MDUL_DM_PARAMLOADER_PARSE_ERROR= 10120004;
	public static final int MDUL_DM_PARAMLOADER_MAKE_PARSER= 10120005;
	
	// ParameterInfo
	public static final int MODUL_DM_PARAMETER_NODATASET= 10130001;
	/**
	 * The parameter-info block has no base value ending in 0000, so its numbering starts at
	 * 10130001. The loader, data-set, general and XML-parser blocks below follow the same pattern
	 * and use the MODUL_ prefix. The prefix does not change how the numbers are laid out.
	 */
	public static final int MODUL_DM_PARAMETER_STATEEMPTY= 10130002;
	public static final int MODUL_DM_PARAMETER_NOFIELD= 10130003;
	public static final int MODUL_DM_PARAMETER_INVALID_TYPE= 10130004;		// Common
	public static final int MODUL_DM_PARAMETER_NULL_VALUE= 10130005;      	// Common 

	// Configurations loader
	public static final int MODUL_LOADER_NOFILE= 10140001;                    // Common
	public static final int MODUL_LOADER_FILE_IOERROR= 10140002;              // Common
	public static final int MODUL_LOADER_INVALID_XML= 10140003;               // Common

	// Data Set
    public static final int MODUL_DM_NULL_DATASET= 10150001;    				// Common
    public static final int MODUL_DM_DATASET_NULL_FIELD= 10150002;            // Common
	public static final int MODUL_DM_FIELD_VALUE_DOTPOINT= 10150003;          // Common
    
    // General file system and network
	public static final int MODUL_GENERAL_WRITE_CONFFILE= 10160001;          // Common
	public static final int MODUL_GENERAL_ISDIRECTORY= 10160002;              // Common
	public static final int MODUL_GENERAL_DIRECTORY_CREATE= 10160003;         // Common
	public static final int MODUL_GENERAL_NETWORK_IOERROR= 10160004;          // Common 
	public static final int MODUL_GENERAL_UNKNOWN_ERROR= 10160005;            // Common 

	// XML Parser
	public static final int MODUL_XMLPARSER_CLASSNOTFOUND= 10170001;           // Common 
	public static final int MODUL_XMLPARSER_SAXERROR= 10170002;                // Common 
	public static final int MODUL_XMLPARSER_DOMERROR= 10170003;                // Common 
	
	// Connection Pool
	public static final int MNGR_CONNPOOL_CONFIG= 10201000;
	/**
	 * Manager codes move to their own leading three digits, while 101xxxxx keeps the data-module
	 * codes above. The layout is 102xxxxx connection pool, 103xxxxx cache, 104xxxxx monitor,
	 * 105xxxxx log, 106xxxxx repository, 107xxxxx security and 109xxxxx protocol.
	 */
	public static final int MNGR_CONNPOOL_CONFIG_SAVE= 10201001;
	public static final int MNGR_CONNPOOL_CONFIG_ADDPOOL= 10201002;
	public static final int MNGR_CONNPOOL_CONFIG_REMOVEPOOL= 10201003;
	public static final int MNGR_CONNPOOL_CONFIG_DBTMPL= 10201004;
    
	// MNGR_CACHE
	public static final int MNGR_CACHE_GENERAL= 10301000;
	public static final int MNGR_CACHE_GENERAL_NOFILE= 10301001;			      // Common
	public static final int MNGR_CACHE_GENERAL_READ_CONFFILE= 10301002;		  // Common 

	// Configuration
	public static final int MNGR_CACHE_GENERAL_CONFIGURE= 10301004;			  // Common
	
	// CacheFile MNGR_CACHE_CACHEFILE
	public static final int MNGR_CACHE_GENERAL_MAKE_CACHEFIlE= 10301005;       
	/**
	 * The configuration and cache-file codes keep counting inside 10301xxx after the general cache
	 * codes. The comment headings above them do not open new numeric ranges.
	 */
	public static final int MNGR_CACHE_GENERAL_NO_CACHEFILE= 10301006;
	public static final int MNGR_CACHE_GENERAL_READ_CACHEFILE= 10301007;
    
	// MNGR_MONITOR
	public static final int MNGR_MONITOR_GENERAL= 10401000;
	public static final int MNGR_MONITOR_GENERAL_NO_LOGFILE= 10401001;      
	/**
	 * The monitor codes fill 10401001 to 10401004 after the 10401000 base, with log-file codes
	 * first and configuration-file codes after.
	 */
	public static final int MNGR_MONITOR_GENERAL_READ_LOGFILE= 10401002;
	public static final int MNGR_MONITOR_GENERAL_NO_CONFILE= 10401003;      // Common
	public static final int MNGR_MONITOR_GENERAL_READ_CONFILE= 10401004;	  // Common

	// MNGR_LOG
	public static final int MNGR_LOG_GENERAL= 10501000;
	/**
	 * The log manager codes fill 10501001 to 10501005 after the 10501000 base.
	 */
	public static final int MNGR_LOG_GENERAL_READ_CONF_FILE= 10501001;     // Common
	public static final int MNGR_LOG_GENERAL_READ_CONFIGRATION= 10501002;  // Common
	public static final int MNGR_LOG_GENERAL_SAVE_CONF_FILE= 10501003;     // Common
	public static final int MNGR_LOG_GENERAL_NO_LOGFILE= 10501004;         // Common
	public static final int MNGR_LOG_GENERAL_READ_LOGFILE= 10501005;       // Common
	
	// --------------------------------------------------------------
	// Repository Manager
	// --------------------------------------------------------------
	
	// RepositoryDatahandle
	public static final int MNGR_REPOSITORY_DATAHANDLE= 10601000;                   // Common
	/**
	 * Repository sub-managers each take a thousand inside 106xxxxx: 10601xxx data handle, 10602xxx
	 * database, 10603xxx file, 10604xxx group, 10605xxx user, 10606xxx item, 10607xxx category,
	 * 10608xxx authority, 10609xxx crypto, 10610xxx configuration and factory, and 10611xxx
	 * repository-wide.
	 */
	public static final int MNGR_REPOSITORY_DATAHANDLE_INT_VALUE= 10601001;         // Common
	public static final int MNGR_REPOSITORY_DATAHANDLE_CLOSE_STMT= 10601002;        // Common
	
	/**
	 * The database block runs from its 10602000 base through 10602005 for the connection failure.
	 */
	public static final int MNGR_REPOSITORY_DB= 10602000;                           // Common
	public static final int MNGR_REPOSITORY_DB_INSERT= 10602001;                    // Common
	public static final int MNGR_REPOSITORY_DB_DELETE= 10602002;                    // Common
	public static final int MNGR_REPOSITORY_DB_UPDATE= 10602003;                    // Common
	public static final int MNGR_REPOSITORY_DB_EMPTY_ALIAS= 10602004;               // Common
	public static final int MNGR_REPOSITORY_DB_FAIL_TO_CONN= 10602005;      
	
	/**
	 * The file-repository block has only its 000 base value in this class.
	 */
	public static final int MNGR_REPOSITORY_FILE= 10603000;                         // Common

	// RepositoryGroupManager Problem 
	public static final int MNGR_REPOSITORY_GROUP= 10604000; 
	/**
	 * The group codes run from 10604001 to 10604012 in steps of one after the 10604000 base.
	 */
	public static final int MNGR_REPOSITORY_GROUP_GETID= 10604001; 
	public static final int MNGR_REPOSITORY_GROUP_CREATE= 10604002; 
	public static final int MNGR_REPOSITORY_GROUP_DELETE= 10604003; 
	public static final int MNGR_REPOSITORY_GROUP_UPDATENAME= 10604004; 
	public static final int MNGR_REPOSITORY_GROUP_UPDATEADMIN= 10604005; 
	public static final int MNGR_REPOSITORY_GROUP_UPDATE_PARENT= 10604006; 
	public static final int MNGR_REPOSITORY_GROUP_REMOVE_ADMIN= 10604007; 
	public static final int MNGR_REPOSITORY_GROUP_GET_INFO= 10604008; 
	public static final int MNGR_REPOSITORY_GROUP_GET_CHILD_INFO= 10604009; 
	public static final int MNGR_REPOSITORY_GROUP_GET_PARENT_INFO= 10604010; 
	public static final int MNGR_REPOSITORY_GROUP_GET_LIST_AUTH_TO_CATEGORY= 10604011;
	public static final int MNGR_REPOSITORY_GROUP_GET_LIST_AUTH_TO_ITEM= 10604012;

	public static final int MNGR_REPOSITORY_USER= 10605000;
	/**
	 * The user codes run from 10605001 to 10605042 without gaps. Some names here drop the USER_
	 * part, such as MNGR_REPOSITORY_DELETE and MNGR_REPOSITORY_MOVE_GROUP_GUEST, but their values
	 * still sit in the user range. The number, not the name, tells which block a code belongs to.
	 */
	public static final int MNGR_REPOSITORY_USER_CREATE= 10605001;
	public static final int MNGR_REPOSITORY_USER_NO_PWD= 10605002;
	public static final int MNGR_REPOSITORY_USER_PWD_SHORT= 10605003;
	public static final int MNGR_REPOSITORY_USER_NO_NAME= 10605004;
	public static final int MNGR_REPOSITORY_USER_EXIST_NAME= 10605005;
	public static final int MNGR_REPOSITORY_USER_FAIL_SAME= 10605006;     	  // UserCommand
	public static final int MNGR_REPOSITORY_DELETE= 10605007;				      // user delete 
	public static final int MNGR_REPOSITORY_DELETE_ADMIN= 10605008;			  // UserCommand
	public static final int MNGR_REPOSITORY_USER_SESSIONID= 10605009;			  // Session Expired
	public static final int MNGR_REPOSITORY_USER_UPDATENAME= 10605010;		  // UserCommand
	public static final int MNGR_REPOSITORY_USER_UPDATEPWD= 10605011;			  // UserCommand
	public static final int MNGR_REPOSITORY_USER_CHECKPWD= 10605012;			  // User LoginCheck
	public static final int MNGR_REPOSITORY_USER_LOGOUT= 10605013;			  // User Logout
	public static final int MNGR_REPOSITORY_USER_LOGIN= 10605014;				  // User Login
	public static final int MNGR_REPOSITORY_USER_CHECK_LOGIN= 10605015;
	public static final int MNGR_REPOSITORY_USER_ENABLELOGIN= 10605016;		  // UserCommand
	public static final int MNGR_REPOSITORY_USER_DISABLELOGIN= 10605017;		  // UserCommand
	public static final int MNGR_REPOSITORY_USER_CHANG_DESC= 10605018;          // UserCommand
	public static final int MNGR_REPOSITORY_USER_GET_DESC= 10605019;            // UserCommand
	public static final int MNGR_REPOSITORY_USER_IS_CHECKOUT= 10605020;         // UserCommand
	public static final int MNGR_REPOSITORY_DELETE_GUEST= 10605021;        	  // UserCommand
	public static final int MNGR_REPOSITORY_MOVE_GROUP_GUEST= 10605022;         // UserCommand
	public static final int MNGR_REPOSITORY_MOVE_GROUP_ADMIN= 10605023;         // UserCommand
	public static final int MNGR_REPOSITORY_DST_GROUP_NOT_EXISTS= 10605024;     // UserCommand
	public static final int MNGR_REPOSITORY_USER_NOT_EXISTS= 10605025;          // UserCommand
	public static final int MNGR_REPOSITORY_USER_DELETE= 10605026;              // UserCommand
	public static final int MNGR_REPOSITORY_USER_ADD_GROUP= 10605027;           // UserCommand
	public static final int MNGR_REPOSITORY_USER_REMOVE_GROUP= 10605028;        // UserCommand
	public static final int MNGR_REPOSITORY_USER_GET_INFO= 10605029;            // UserCommand
	public static final int MNGR_REPOSITORY_USER_CHECK_PWD= 10605030;           // UserCommand
	public static final int MNGR_REPOSITORY_USER_LIST_IN_GROUP= 10605031;       // UserCommand
	public static final int MNGR_REPOSITORY_USER_GET_ID= 10605032;
	public static final int MNGR_REPOSITORY_USER_GET_LIST_AUTH_CATEGORY= 10605033;
	public static final int MNGR_REPOSITORY_USER_GET_LIST_AUTH_ITEM= 10605034;
	public static final int MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN= 10605035;
	public static final int MNGR_REPOSITORY_USER_GET_IS_CATEGORY_ADMIN= 10605036;
	public static final int MNGR_REPOSITORY_USER_GET_IS_ITEM_ADMIN= 10605037;
	public static final int MNGR_REPOSITORY_MOVE_GROUP_EVERYBODY= 10605038;     
	public static final int MNGR_REPOSITORY_USER_CHANG_IP= 10605039;
	public static final int MNGR_REPOSITORY_USER_ADD_ADMIN= 10605040;
	public static final int MNGR_REPOSITORY_USER_REMOVE_ADMIN= 10605041;
	public static final int MNGR_REPOSITORY_USER_HISTORY_LIST= 10605042;
	
	// RepositoryItemManager
	public static final int MNGR_REPOSITORY_XXX= 0;
	/**
	 * The item codes run from 10606001 to 10606034 in steps of one.
	 * MNGR_REPOSITORY_FAIL_TO_DISTRIBUTE (10606031) and MNGR_REPOSITORY_ITEMPATH_ERROR (10606034)
	 * have no ITEM_ part in their names but sit in this range.
	 */
	public static final int MNGR_REPOSITORY_ITEM= 10606000;                         // Common
	public static final int MNGR_REPOSITORY_ITEM_CREATE= 10606001;                  // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_DELETE= 10606002;                  // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_DIRECT= 10606003;                  // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_GET= 10606004;                     // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_EXIST_CHECK= 10606005;             // Common
	public static final int MNGR_REPOSITORY_ITEM_UPDATE= 10606006;
	public static final int MNGR_REPOSITORY_ITEM_UPDATE_DIRECT= 10606007;           // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_UPDATENAME= 10606008;              // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_GETID= 10606009;                   // Common
	public static final int MNGR_REPOSITORY_ITEM_CHANGE_CATEGORY= 10606010;         // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_CHECKIN= 10606011;                 // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_CHECKOUT= 10606012;                // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_UNDO_CHECKOUT= 10606013;           // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_ROLLBACK= 10606014;                // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_SPEC_VER= 10606015;                // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_CLR_HISTORY= 10606016;             // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_HISTORY_LIST= 10606017;            // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_LINK_ALREADY_EXISTS= 10606018;     // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_MOVE_ORG_ITEM_NOT_EXISTS= 10606019;// ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_LINK_TO_CATEGORY= 10606020;
														   		    // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_REMOVE_FROM_CATEGORY= 10606021;    // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_GET_LIST_AUTH_USER= 10606022;			          // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_GET_LIST_AUTH_GROUP= 10606023;			          // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_ADD_ADMIN= 10606024;                               // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_REMOVE_ADMIN= 10606025;                            // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_UPDATE_DESCRIPTION= 10606026;                      // ItemCommand
	public static final int MNGR_REPOSITORY_ITEM_GET_BY_VERSION= 10606027;
	public static final int MNGR_REPOSITORY_ITEM_GET_INFO= 10606028;
	public static final int MNGR_REPOSITORY_ITEM_GET_ODI_OBJ= 10606029;
	public static final int MNGR_REPOSITORY_ITEM_NOT_ACCEPTABLE= 10606030;
	public static final int MNGR_REPOSITORY_FAIL_TO_DISTRIBUTE= 10606031;
	public static final int MNGR_REPOSITORY_ITEM_NOT_FOUND= 10606032;
	public static final int MNGR_REPOSITORY_ITEM_IO_ERROR= 10606033;
	public static final int MNGR_REPOSITORY_ITEMPATH_ERROR= 10606034;
	
	
	// RepositoryCategryManager
	public static final int MNGR_REPOSITORY_CATEGORY= 10607000;
	/**
	 * The category codes run from 10607001 to 10607017 in steps of one after the 10607000 base.
	 */
	public static final int MNGR_REPOSITORY_CATEGORY_CREATE= 10607001;
	public static final int MNGR_REPOSITORY_CATEGORY_DELETE= 10607002;
	public static final int MNGR_REPOSITORY_CATEGORY_GETID= 10607003;
	public static final int MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY= 10607004; 
	public static final int MNGR_REPOSITORY_CATEGORY_EXIST_CHECK= 10607005;      // Common
	public static final int MNGR_REPOSITORY_CATEGORY_UPDATENAME= 10607006;
	public static final int MNGR_REPOSITORY_CATEGORY_OVER_VIEW= 10607007;
	public static final int MNGR_REPOSITORY_CATEGORY_PARENT_NOT_EXISTS= 10607008;
	public static final int MNGR_REPOSITORY_CATEGORY_ALREADY_EXISTS= 10607009;
	public static final int MNGR_REPOSITORY_CATEGORY_ADD_ADMIN= 10607010;
	public static final int MNGR_REPOSITORY_CATEGORY_REMOVE_ADMIN= 10607011;
	public static final int MNGR_REPOSITORY_CATEGORY_GET_CHILD= 10607012;
	public static final int MNGR_REPOSITORY_CATEGORY_GET_INFO= 10607013;
	public static final int MNGR_REPOSITORY_CATEGORY_GET_LIST_AUTH_USER= 10607014;
	public static final int MNGR_REPOSITORY_CATEGORY_GET_LIST_AUTH_GROUP= 10607015;
	public static final int MNGR_REPOSITORY_CATEGORY_GET_ITEM_LIST= 10607016;
	public static final int MNGR_REPOSITORY_CATEGORY_GET_ITEM_COUNT= 10607017;

	//RepositoryAuthorityManager
	public static final int MNGR_REPOSITORY_AUTHO= 10608000;
	/**
	 * The authority codes mostly pair a user variant with a group variant: item grants at 001 and
	 * 002, category grants at 003 and 004, item lookups at 005 and 006, category lookups at 007
	 * and 008, and items-in-category lookups at 009 and 010.
	 */
	public static final int MNGR_REPOSITORY_AUTHO_USER_TO_ITEM= 10608001;
	public static final int MNGR_REPOSITORY_AUTHO_GROUP_TO_ITEM= 10608002;
	public static final int MNGR_REPOSITORY_AUTHO_USER_TO_CATEGORY= 10608003;
	public static final int MNGR_REPOSITORY_AUTHO_GROUP_TO_CATEGORY= 10608004;
	public static final int MNGR_REPOSITORY_AUTHO_USER_TO_GROUP= 10608001;
	public static final int MNGR_REPOSITORY_AUTHO_GET_USER_ITEM= 10608005;
	public static final int MNGR_REPOSITORY_AUTHO_GET_GROUP_ITEM= 10608006;
	public static final int MNGR_REPOSITORY_AUTHO_GET_USER_CATEGORY= 10608007;
	public static final int MNGR_REPOSITORY_AUTHO_GET_GROUP_CATEGORY= 10608008;
	public static final int MNGR_REPOSITORY_AUTHO_ITEMS_IN_CATEOGRY_USER= 10608009;
	public static final int MNGR_REPOSITORY_AUTHO_ITEMS_IN_CATEOGRY_GROUP= 10608010;
	
	//RepositoryCrypto
	public static final int MNGR_REPOSITORY_CRYPTO= 10609000;
	/**
	 * The crypto codes fill 10609001 to 10609007. The key-file codes come first, then the
	 * algorithm, padding and provider codes, then the key and code failures.
	 */
	public static final int MNGR_REPOSITORY_CRYPTO_NO_KEY_FILE= 10609001;
	public static final int MNGR_REPOSITORY_CRYPTO_READ_KEY_FILE= 10609002;
	public static final int MNGR_REPOSITORY_CRYPTO_NO_ALGORITHM= 10609003;
	public static final int MNGR_REPOSITORY_CRYPTO_NO_PADDIN= 10609004;
	public static final int MNGR_REPOSITORY_CRYPTO_NO_PROVIDER= 10609005;
	public static final int MNGR_REPOSITORY_CRYPTO_INVALID_KEY= 10609006;   // Common
	public static final int MNGR_REPOSITORY_CRYPTO_FAILED_CODE= 10609007;
	
	// RepositoryConfigration
	public static final int MNGR_REPOSITORY_CONFIG= 10610000;
	/**
	 * The configuration codes 10610001 to 10610003 share the 10610xxx range with the factory code
	 * MNGR_REPOSITORY_FAIL_TO_INIT, which takes the next value, 10610004.
	 */
	public static final int MNGR_REPOSITORY_CONFIG_NO_CONFILE= 10610001;
	public static final int MNGR_REPOSITORY_CONFIG_READ_CONFILE= 10610002;
	public static final int MNGR_REPOSITORY_CONFIG_INVALID_SETTING= 10610003;  // Common
	
	// Repository Factory
	public static final int MNGR_REPOSITORY_FAIL_TO_INIT= 10610004;
	
	// Repository
	public static final int MNGR_REPOSITORY_LOCAL_NOT_SUPPORT= 10611000;
	/**
	 * In the repository-wide block, the base 10611000 already names a specific case. The general
	 * repository failure sits at 10611002 rather than at the base ending in 000.
	 */
	public static final int MNGR_REPOSITORY_NOT_SUPPORT= 10611001;
	public static final int MNGR_REPOSITORY_GENERAL= 10611002;
	
	
	// ---------------------------------------
	// Symphony Security 
	// ---------------------------------------
	
	// ClientInfoManager
	public static final int MNGR_SECURITY_GENERAL= 10701000;
	/**
	 * The client-info codes fill 10701001 to 10701009 after the 10701000 base. This puts session,
	 * time-control and logout failures in the same thousand as the configuration-file and CIF
	 * codes.
	 */
	public static final int MNGR_SECURITY_GENERAL_INVALID_SESSION= 10701001;
	public static final int MNGR_SECURITY_GENERAL_TIME_CONTROL= 10701002;
	public static final int MNGR_SECURITY_GENERAL_FORCE_LOGOUT= 10701003;
	public static final int MNGR_SECURITY_GENERAL_NO_CONFILE= 10701004;       // Common
	public static final int MNGR_SECURITY_GENERAL_READ_CONFILE= 10701005;     // Common
	public static final int MNGR_SECURITY_GENERAL_SESSION_TIMEOUT= 10701006;
	public static final int MNGR_SECURITY_GENERAL_DENY_CLIENT= 10701007;
	public static final int MNGR_SECURITY_GENERAL_CIF_DIRECTORY= 10701008;   // Common
	public static final int MNGR_SECURITY_GENERAL_CIF_CREATE= 10701009;       // Common

	// Permission
	public static final int MNGR_SECURITY_PERM= 10702000;
	/**
	 * The category and item checks come in parallel runs with the suffixes V, R and W: 10702004 to
	 * 10702006 for categories and 10702007 to 10702009 for items. Matching entries in the two runs
	 * always differ by three, for example 10702005 and 10702008.
	 */
	public static final int MNGR_SECURITY_PERM_ADMINONLY= 10702001;
	public static final int MNGR_SECURITY_PERM_GROUPADMIN= 10702002;
	public static final int MNGR_SECURITY_PERM_USER_SELF= 10702003;          // Common
	public static final int MNGR_SECURITY_PERM_CATEGORY_V= 10702004; 
	public static final int MNGR_SECURITY_PERM_CATEGORY_R= 10702005;
	public static final int MNGR_SECURITY_PERM_CATEGORY_W= 10702006;
	public static final int MNGR_SECURITY_PERM_ITEM_V= 10702007;
	public static final int MNGR_SECURITY_PERM_ITEM_R= 10702008;
	public static final int MNGR_SECURITY_PERM_ITEM_W= 10702009;
	public static final int MNGR_SECURITY_PERM_CATEGORY_MOVE= 10702010;
	public static final int MNGR_SECURITY_PERM_CATEGORYADMIN= 10702011;
	public static final int MNGR_SECURITY_PERM_ITEMADMIN= 10702012;
    public static final int MNGR_SECURITY_ADMIN_GROUP_RESTRICTION= 10702013;
    
    // Common Protocol
	public static final int COMMON_PROTOCOL_SERVER= 10901000;
	/**
	 * The protocol codes split by side: 10901xxx for server failures, 10902xxx for client
	 * failures, and the 10903000 base alone for an unknown service.
	 */
	public static final int COMMON_PROTOCOL_SERVER_FORCE_LOGOUT= 10901001;
	public static final int COMMON_PROTOCOL_CLIENT= 10902000;
	public static final int COMMON_PROTOCOL_CLIENT_READDATAINFO= 10902001;
	public static final int COMMON_PROTOCOL_UNKNOWN_SERVICE= 10903000;
	
	
	//////////////////////////////////////////////
	// USL System
	//////////////////////////////////////////////
	public static final int MNGR_USL_GENERAL = 11101000;
	/**
	 * The USL codes open the second area, 11, with a general base 11101000 and three specific
	 * cases at 11101001 to 11101003.
	 */
	public static final int MNGR_USL_CANT_USE_BOTH_VER25_VER30 = 11101001;
	public static final int MNGR_USL_CLIENT_VER25_BUT_SERVER_VER30 = 11101002;
	public static final int MNGR_USL_NON_USL_REQUEST_TO_USL_SERVER = 11101003;
	
	
	// --------------------------------------------------------------
	// Repository Agents
	// --------------------------------------------------------------
	public static final int REPOSITORY_AGENT_GENERAL= 12001000;                     // Common
	/**
	 * The repository agent codes form area 12 and fill 12001001 to 12001006 after the 12001000
	 * base.
	 */
	public static final int REPOSITORY_AGENT_INVALID_OZURL= 12001001;               // Common
	public static final int REPOSITORY_AGENT_LOCAL_ODI= 12001002;                   // Common
	public static final int REPOSITORY_AGENT_SRC_TYPE= 12001003;                    // Common
	public static final int REPOSITORY_AGENT_NO_FILE= 12001004;                     // Common
	public static final int REPOSITORY_AGENT_FAIL_CONNECTION= 12001005;             // Common
	public static final int REPOSITORY_AGENT_READ_DATA= 12001006;                   // Common
	
	// License
	public static final int MNGR_LICENSE_GENERAL= 13001000;
	/**
	 * The license codes form area 13 and run from 13001001 to 13001011 without gaps.
	 */
	public static final int MNGR_LICENSE_UNKNOWN_PRODUCT= 13001001;

	public static final int MNGR_LICENSE_RESOURCE_LOCATION_LOAD_FAIL= 13001002;     // UMSLicenseCachePool
	public static final int MNGR_LICENSE_FAIL_TO_LOAD_COMMAND= 13001003;            // UMSLicenseManager
	public static final int MNGR_LICENSE_NOT_SUPPORTED_SERVICE= 13001004;           // UMSLicenseManager
	public static final int MNGR_LICENSE_FAIL_TO_CREATE_SERVICE= 13001005;          // UMSLicenseManager
	
	public static final int MNGR_LICENSE_NOTFOUND= 13001006;                        // UMSLicenseLoader
	public static final int MNGR_LICENSE_FILE_IOERROR= 13001007;                    // UMSLicenseLoader
	public static final int MNGR_LICENSE_INVALID_XML= 13001008;                     // UMSLicenseLoader
	public static final int MNGR_LICENSE_OZ_LICENSE= 13001009;                      // UMSLicenseInfo
	public static final int MNGR_LICENSE_ATTRIBUTE= 13001010;                       // UMSLicenseInfo
	
	
	/**
	 * The resource codes form area 14, with a general base 14001000 and one specific code,
	 * 14001002.
	 */
	public static final int RESOURCE_GENERAL= 14001000;
	public static final int RESOURCE_INCORRECT_TYPE= 14001002;
	
	// SDMDataSet Manager
	public static final int MNGR_DATAMODULE_GENERAL= 15001000;               // SDMDataSetManager
	/**
	 * The data-module manager codes form area 15 and run from 15001001 to 15001007.
	 */
	public static final int MNGR_DATAMODULE_GENERAL_NOFILE= 15001001;        // SDMDataSetManager
	public static final int MNGR_DATAMODULE_GENERAL_READ_CONFFILE= 15001002; // SDMDataSetManager 
	public static final int MNGR_DATAMODULE_NOT_SUPPORT= 15001003;           // SDMDataSetManager
	public static final int MNGR_DATAMODULE_NOT_FOUND= 15001004;             // SDMDataSetManager
	public static final int MNGR_DATAMODULE_IO_ERROR= 15001005;              // SDMDataSetManager
	
	/**
	 * These two codes use the prefix MNGR_DATAMODUL_ without the trailing E, yet they continue the
	 * same 15001xxx run at 006 and 007.
	 */
	public static final int MNGR_DATAMODUL_SDM_NULL_DATASET= 15001006;       // SDMDatasetManager
	public static final int MNGR_DATAMODUL_SDM_INVALID_INDEX= 15001007;      // SDMDatasetManager
	
	// SAP Manager
	public static final int MNGR_SAP_GENERAL= 16001000;   
	/**
	 * The SAP manager codes form area 16. The configuration-file codes take 001 and 002, and the
	 * alias add, modify and remove codes take 003 to 005.
	 */
	public static final int MNGR_SAP_GENERAL_NOFILE= 16001001;
	public static final int MNGR_SAP_GENERAL_READ_CONFFILE= 16001002;
	public static final int MNGR_SAP_ALIAS_ADD_ERROR= 16001003;             // SAPManager
	public static final int MNGR_SAP_ALIAS_MODIFY_ERROR= 16001004;			  // SAPManager 
	public static final int MNGR_SAP_ALIAS_REMOVE_ERROR= 16001005;          // SAPManager
	
	// MNGR_DBIM
	public static final int MNGR_DBIM_GENERAL= 17001000;
	/**
	 * The DBIM codes form area 17, with a base and one missing-file code.
	 */
	public static final int MNGR_DBIM_GENERAL_NOFILE= 17001001;

	
	// Common Runtime Error
	public static final int COMMON_RUNTIME_ERROR= 18000000;
	
	// ConnectionInfoManager
	public static final int MNGR_CIM_GENERAL= 19001000;
	/**
	 * The connection-information codes form area 19 with two sibling bases, 19001000 and 19002000,
	 * which differ in the thousands.
	 */
	public static final int MNGR_CIM_ADDRESS_GENERAL= 19002000;
	
	// ServiceListener Error Code
	public static final int MDUL_SPL_FAIL_TO_INIT = 20001000;  //	Failed to service listener: Cause?
	
	/**
	 * In the service-listener block the tens digit groups the check and the units digit names the
	 * reason. Values 010 to 013 cover service confirmation, 020 covers connection and 030 to 033
	 * cover UDS. A value ending in 0 marks the check failing for an unspecified cause. The %s and
	 * %d in the trailing notes show the value each message expects to have filled in.
	 */
	public static final int MDUL_SPL_FAIL_TO_CONFIRM_SERVICE  = 20001010;  //	fail to confirm the service: Cause?
	public static final int MDUL_SPL_FAIL_TO_CS_DISALLOWED_IP  = 20001011;  //	fail to confirm the service: Disallowed IP: %s
	public static final int MDUL_SPL_FAIL_TO_CS_NOT_SUPPORTED_SERVICE = 20001012;  //	fail to confirm the service: Not supported service: %s
	public static final int MDUL_SPL_FAIL_TO_CS_MAX_CONCURRENT_SERVICE_EXEED = 20001013;  //	fail to confirm the service: Max concurrent service is exeeded: %d(max concurrent service)
	
	public static final int MDUL_SPL_FAIL_TO_CONFIRM_CONNECTION = 20001020;  //	fail to confirm the service: Cause?
	
	/**
	 * A UDS confirmation failure takes 20001030, and its specific reasons follow at 031 to 033,
	 * matching the service codes at 010 to 013.
	 */
	public static final int MDUL_SPL_FAIL_TO_CONFIRM_UDS  = 20001030;  //	fail to confirm the UDS: Cause?
	public static final int MDUL_SPL_FAIL_TO_CU_DISALLOWED_CLASS = 20001031;  //	fail to confirm the UDS: Disallowed UDS Class: %s
	public static final int MDUL_SPL_FAIL_TO_CU_TEMPORARILY_DISABLED = 20001032;  //	fail to confirm the UDS: Disabled UDS: %s
	public static final int MDUL_SPL_FAIL_TO_CU_EXPIRED = 20001033;  //	fail to confirm the UDS: Expired UDS: %s
	
	// ItemManager encrypt password Error
    public static final int MDUL_ITEMENC_INVALID_PASSWORD = 21001001;  
	
	
	// Web Service Error
	public static final int WEBSERVICE_GENERAL_ERROR    = 22001000;
	/**
	 * The web service codes step by ten from 22001000 (general, parser, not a service, user), not
	 * by one.
	 */
	public static final int WEBSERVICE_PARSER_ERROR     = 22001010;
	public static final int WEBSERVICE_NOT_SERVICE      = 22001020;
	public static final int WEBSERVICE_USER_ERROR       = 22001030;
	
	/**
	 * The JavaScript codes take area 25, a runtime error at 25001000 and an invalid-script error
	 * at 25001001.
	 */
	public static final int MDUL_DM_JAVASCRIPT_RUNTIME_ERROR  = 25001000;  
	public static final int MDUL_DM_JAVASCRIPT_INVALID_ERROR  = 25001001;  

	/**
	 * The data-source codes take area 24 and run from 24001000 to 24001004, even though they are
	 * declared after area 25. Declaration order in this class does not follow numeric order.
	 */
	public static final int MNGR_DATASOURCE_RESOLVE_FAILURE = 24001000;    
	public static final int MNGR_DATASOURCE_INVALID_VENDOR_TYPE = 24001001;      
	public static final int MNGR_DATASOURCE_ALIAS_DUPLICATED = 24001002;      
	public static final int MNGR_DATASOURCE_ALIAS_NOT_EXIST = 24001003;
	public static final int MNGR_DATASOURCE_FILE_IO_ERROR = 24001004;
	
	// Oztransaction Error
	public static final int OZTRANSACTION_GENERAL= 26000000;
	/**
	 * The transaction codes use a six-digit tail directly under the 26000000 base (26000001 to
	 * 26000004) instead of the xx001000 pattern used above.
	 */
	public static final int OZTRANSACTION_ITEM_NOT_FOUND= 26000001;
	public static final int OZTRANSACTION_ITEM_ERROR= 26000002;
	public static final int OZTRANSACTION_EXEC_ERROR= 26000003;
	public static final int OZTRANSACTION_LICENSE_FAIL= 26000004;
	
	// SVGViewer
	public static final int SVGVIEWER_GENERAL= 27000000;
	/**
	 * The SVG viewer codes also count directly from their 27000000 base, from 27000001 to 27000013
	 * without gaps.
	 */
	public static final int SVGVIEWER_SCHEDULER_NOT_FOUND= 27000001;
	public static final int SVGVIEWER_RESTFUL_IOERROR= 27000002;
	public static final int SVGVIEWER_RESTFUL_NOJSONVALUE= 27000003;
	public static final int SVGVIEWER_SCHEDUlER_NETWORK_IOERROR= 27000004;			// common
	public static final int SVGVIEWER_GZIP_IOERROR= 27000005;
	public static final int SVGVIEWER_RESTFUL_NOTOKENVALUE= 27000006;
	public static final int SVGVIEWER_SESSIONKEY_NOT_FOUND= 27000007;
	public static final int SVGVIEWER_PAGE_EXPIRED= 27000008;		
	public static final int SVGVIEWER_GENERAL_NO_CONFILE= 27000009;       			// common               
	public static final int SVGVIEWER_GENERAL_READ_CONFILE= 27000010;     			// common 
	public static final int SVGVIEWER_ALIAS_ADD_ERROR= 27000011;
	public static final int SVGVIEWER_ALIAS_MODIFY_ERROR= 27000012;
	public static final int SVGVIEWER_ALIAS_REMOVE_ERROR= 27000013; 
	
	/**
	 * Builds a message by plain string concatenation, with only strValue wrapped in single quotes.
	 * For example, ("user", "id", "42") yields: Can not find user which has id '42'. Any null
	 * argument appears as the text null, because Java concatenation converts null that way, so the
	 * method does not throw on null input.
	 */
	public static String makeMsgCannotFindAhasB(String strAName, String strAIDName, String strValue) {
	    // No escaping is applied, so a single quote inside strValue shows up unchanged between the
	    // quotes, and empty strings produce adjacent spaces such as "Can not find  which has".
	    return "Can not find " + strAName + " which has " + strAIDName + " '" + strValue + "'";
	}
}
