/*
 * Holds the shared int and String constants of the connection framework: client and protocol
 * version markers, the two service status values, and blocks of request codes grouped by area. An
 * interface that holds only constants lets a class implementing it use these names without
 * qualifying them; OZCPRequestAbstract reads SERVICE_STATUS_OK and SERVICE_STATUS_FAIL through the
 * interface name.
 */
package oz.framework.cp.message;

public interface OZFrameworkConst {

  /**
   * 서버가 살아있는지 확인하기 위한 용도로만 사용 됨.
   */
  public final static int IS_SERVER_ALIVE = 0;

  /**
   * 현재의 클라이언트 버전을 구분하기 위한 용도로만 사용 된다.
   */
  public final static int OZOLAP_CP_VERSION = 10001;

  /**
   * OZOLAP CONNECTION PROCSSOR - USL
   */
  public final static int OZOLAP_CP_VERSION_USL25 = 10002;
  
  /**
   * OZOLAP CONNECTION PROCSSOR
   */
  public final static int OZOLAP_CP_VERSION_USL30=10003;
  
  /**
   * 현재의 클라이언트 버전을 구분하기 위한 용도로만 사용 된다.
   */
  public final static int OZ_IIS_CP_SERVERINFO = 20000;

  public final static int OZ_IIS_CP_VERSION = 20001;

  /**
   * 버전 정보
   */
  public final static int CURRENT_VERSION = 2007;

  /**
   * 서비스 상태 OK
   */
  public final static int SERVICE_STATUS_OK = 9001;

  /**
   * 서비스 상태 Fail
   */
  public final static int SERVICE_STATUS_FAIL = 9002;

  /**
   * Every hex request code in this file is distinct, and all of them lie between 0x017c and
   * 0x0784, below the decimal markers 2007, 9001 and 9002 above. This first block covers data
   * module and parameter calls from 0x017c to 0x0187, with GET_USDM2 and GET_APPLICATION_DM listed
   * out of numeric order, so check the whole block before adding a code.
   */
  public final static int GET_DATAMODULE = 0x017c;
  public final static int GET_DEFAULT_PARAMETER = 0x017d;
  public final static int GET_USDM = 0x017e;
  public final static int GET_USDM2 = 0x0180;
  public final static int GET_APPLICATION_DM = 0x017f;
  public final static int GET_DATABIND_CONFIG = 0x0181;
  public final static int SET_DATABIND_CONFIG = 0x0182;
  public final static int GET_DEFAULT_PARAMETER_EX = 0x0183;
  public final static int DATAMODULE_DAC = 0x0184;
  public final static int GET_EMPTY_DATAMODULE = 0x0185;
  public final static int GET_FX_FRAMEWORKURL = 0x0186;
  public final static int GET_FX_FRAMEWORKURL_NONE = 0x0187;

  /**
   * Connection pool administration, from 0x0190 to 0x0195; SAVE sits in this block.
   */
  public final static int GET_POOL_INFO = 0x0190;
  public final static int GET_POOL_STATUS_LIST = 0x0191;
  public final static int GET_POOL_INFO_LIST = 0x0192;
  public final static int ADD_POOL = 0x0193;
  public final static int REMOVE_POOL = 0x0194;
  public final static int SAVE = 0x0195;

  /**
   * Server configuration, logging and runtime monitoring calls, running without gaps from 0x0196
   * to 0x01a3.
   */
  public final static int GET_CONFIG = 0x0196;
  public final static int CONFIGURE_PROPERTY = 0x0197;
  public final static int CONFIGURE_STRING = 0x0198;
  public final static int GET_FILE_APPENDER_FILE = 0x0199;
  public final static int SET_PRIORITY = 0x019a;
  public final static int GET_VERSIONS = 0x019b;
  public final static int GARBAGE_COLLECT = 0x019c;
  public final static int GET_MEMORYINFO = 0x019d;
  public final static int GET_HANDLER_COUNT = 0x019e;
  public final static int GET_MEMORY_STATUS = 0x019f;
  public final static int GET_CUMULATED_COUNT = 0x01a0;
  public final static int GET_CUMULATED_TIMER = 0x01a1;
  public final static int GET_DYNAMIC_INFOMATION = 0x01a2;
  public final static int DOWN_MONITOR_LOG = 0x01a3;

  /**
   * Cache settings and live log calls, from 0x01a4 to 0x01a8; the block ends there and the next
   * one starts at 0x01af.
   */
  public final static int GET_CACHE_CONFIG = 0x01a4;
  public final static int SET_CACHE_CONFIG = 0x01a5;
  public final static int LOGAGENT_TEST = 0x01a6;
  public final static int GET_REALTIME_LOG = 0x01a7;
  public final static int GET_REALTIME_MONITOR_LOG = 0x01a8;

  /**
   * License, system property and thread dump calls; SET_LICENSE at 0x01b2 continues the same run.
   */
  public final static int GET_LICENSE_INFO = 0x01af;
  public final static int SYSTEM_PROPERTY = 0x01b0;
  public final static int GET_THREAD_DUMP = 0x01b1;

  public final static int SET_LICENSE = 0x01b2;
  
  /**
   * Server stop and restart share their own block at 0x01f4 and 0x01f5.
   */
  public final static int SERVER_STOP = 0x01f4;
  public final static int SERVER_RESTART = 0x01f5;

  public final static int GET_DATAMODULE_APP = 0x0208;

  /**
   * Scheduled result calls; SET_USDM shares this block even though GET_USDM sits in the first one.
   */
  public final static int GET_SCHEDULED_RESULT_LIST = 0x0258;//600
  public final static int REMOVE_SCHEDULED_RESULT = 0x0259;//601
  public final static int REMOVE_SCHEDULED_RESULT_LIST = 0x025a;//602
  public final static int SET_USDM = 0x025b;//603


  /**
   * Repository settings and file encryption calls, forming one run from 0x02bc to 0x02c5.
   */
  public final static int GET_REPOSITORY_CONFIG = 0x02bc;//700
  public final static int SET_REPOSITORY_CONFIG = 0x02bd;//701
  public final static int RELOAD_REPOSITORY = 0x02be;//702
  public final static int GET_REPOSITORY_TYPE = 0x02bf;//703
  public final static int GET_AVAILABLE_SEARCH_OPTIONS = 0x02c0;//704
  public final static int SET_RESOURCES_SYNC = 0x02c1;//705
  public final static int ENCRYPT_FIlE_ITEM = 0x02c2;//706
  public final static int ENCRYPT_FIlE_CATEGORY = 0x02c3;//707
  public final static int DECRYPT_FILE_ITEM = 0x02c4;//708
  public final static int DECRYPT_FILE_CATEGORY = 0x02c5;//709
  
  public final static int GET_DM_VERSION = 0x0320;

  public final static int GET_USL = 0x0384;
  public final static int USE_USL = 0x0385;

  public final static int INSERT_ROW = 0x03e8;//1000;
  public final static int DELETE_ROW = 0x03e9;//1001;
  public final static int UPDATE_ROW = 0x03ea;//1002;

  public final static int DELETE_CACHE_DATA = 0x044c;//1100;

  public final static int SCRIPT_CHECK_RCOMP = 0x04b1;
  public final static int SCRIPT_CHECK_CALFIELD = 0x04b2;

  /**
   * Server and monitor log retrieval, from 0x0514 to 0x051a; GET_RECENT_LOG_EX comes last rather
   * than beside GET_RECENT_LOG.
   */
  public final static int GET_RECENT_LOG = 0x0514;
  public final static int GET_LOG_FILE = 0x0515;
  public final static int GET_LOG_LIST = 0x0516;
  public final static int GET_MONRECENT_LOG = 0x0517;
  public final static int GET_MONLOG_FILE = 0x0518;
  public final static int GET_MONLOG_LIST = 0x0519;
  public final static int GET_RECENT_LOG_EX = 0x051a;

  /**
   * The four WS codes follow one another from 0x0578 to 0x057b.
   */
  public final static int WS_DATAMODULE = 0x0578;

  public final static int WS_DAC = 0x0579;

  public final static int WS_DACEX = 0x057a;

  public final static int WS_DATASERVICE = 0x057b;

  /**
   * Data source administration: the two UDL property codes at 0x05dd and 0x05de, then a gap, then
   * the run from 0x05e7 to 0x05ee, which also holds the secure policy load and save calls.
   */
  public final static int GET_UDL_PROPERTY = 0x05dd;
  public final static int SET_UDL_PROPERTY = 0x05de;
  public final static int GET_DATASOURCE_ALIAS_LIST = 0x05e7;
  public final static int GET_DATASOURCE_PROPERTY_LIST = 0x05e8;
  public final static int ADD_DATASOURCE = 0x05e9;
  public final static int MODIFY_DATASOURCE = 0x05ea;
  public final static int REMOVE_DATASOURCE = 0x05eb;
  public final static int GET_DATASOURCE_ALIAS_VIEW = 0x05ec;
  public final static int SECURE_POLICY_LOAD = 0x05ed;
  public final static int SECURE_POLICY_SAVE = 0x05ee;

  public final static int GET_USL_PROPERTY = 0x05f1;
  public final static int SET_USL_PROPERTY = 0x05f2;

  /**
   * External module administration, from 0x05fb to 0x0600.
   */
  public final static int GET_EXTERNAL_MODULE_LIST = 0x05fb;
  public final static int ADD_EXTERNAL_MODULE = 0x05fc;
  public final static int MODIFY_EXTERNAL_MODULE = 0x05fd;
  public final static int REMOVE_EXTERNAL_MODULE = 0x05fe;
  public final static int GET_EXTERNAL_PROPERTY_LIST = 0x05ff;
  public final static int ISHIDDEN_EXTERNAL_MODULE = 0x0600;

  /**
   * SAP and mail alias administration use two separate runs, 0x0605 to 0x0609 and 0x0641 to
   * 0x0644.
   */
  public final static int GET_SAP_ALIAS_LIST = 0x0605;
  public final static int GET_SAP_PROPERTY_LIST = 0x0606;
  public final static int ADD_SAP_ALIAS = 0x0607;
  public final static int MODIFY_SAP_ALIAS = 0x0608;
  public final static int REMOVE_SAP_ALIAS = 0x0609;

  public final static int GET_MAIL_ALIAS_LIST = 0x0641;
  public final static int ADD_MAIL = 0x0642;
  public final static int MODIFY_MAIL = 0x0643;
  public final static int REMOVE_MAIL = 0x0644;

  public final static int GET_UDR_PROPERTY = 0x06a5;

  public final static int GET_TRANSACTION = 0x0709;
  public final static int SET_MAXCLIENT = 0x070a;

  /**
   * SVG viewer, scheduler and server print and export calls form one continuous run from 0x076d to
   * 0x0784, with the alias codes and the page and image codes placed inside it; the next free
   * value after this run is 0x0785.
   */
  public final static int SVGVIEWER_NEWFRAME = 0x076d;
  public final static int SVGVIEWER_CHECKSTATUS = 0x076e;
  public final static int SVGVIEWER_GETPAGE = 0x076f;
  public final static int SVGVIEWER_REQUEST_EXPORT = 0x0770;
  public final static int SVGVIEWER_CHECK_EXPORT = 0x0771;
  public final static int SVGVIEWER_GET_EXPORT = 0x0772;
  public final static int SVGVIEWER_REQUEST_PRINT = 0x0773;
  public final static int SVGVIEWER_CHECK_PRINT = 0x0774;
  public final static int SVGVIEWER_GET_PRINT = 0x0775;

  public final static int GET_SVGVIEWER_ALIAS_LIST = 0x0776;
  public final static int ADD_SVGVIEWER_ALIAS = 0x0777;
  public final static int MODIFY_SVGVIEWER_ALIAS = 0x0778;
  public final static int REMOVE_SVGVIEWER_ALIAS = 0x0779;
  
  public final static int REQUEST_SCHEDULER_PRINT = 0x077a;
  public final static int CHECK_SCHEDULER_PRINT = 0x077b;	
  public final static int GET_SCHEDULER_PRINT = 0x077c;
  
  public final static int REQUEST_SERVER_PRINT = 0x077d;
  
  public final static int REQUEST_SCHEDULER_EXPORT = 0x077e;	
  public final static int CHECK_SCHEDULER_EXPORT = 0x077f;	
  public final static int GET_SCHEDULER_EXPORT = 0x0780;
  
  public final static int REQUEST_SERVER_EXPORT = 0x0781;
  
  public final static int SVGVIEWER_GETMHTPAGE = 0x0782;
  public final static int SVGVIEWER_GETIMAGE = 0x0783;
  public final static int SVGVIEWER_GETPDFPAGE = 0x0784;
  
  
  
  /**
   * PROTOCOL_FOR_ENCTYPT_UTF8 begins with the whole PROTOCOL_FOR_ENCTYPT text, so a check for the
   * shorter prefix also matches the longer one.
   */
  public final static String DEFAULT_PASSWORD = "PARAMKEY";
  public final static String PROTOCOL_FOR_ENCTYPT = "[encryptedforserver].";
  public final static String PROTOCOL_FOR_ENCTYPT_UTF8 = "[encryptedforserver].[utf-8].";
}
