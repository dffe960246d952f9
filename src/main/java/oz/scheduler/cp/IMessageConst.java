/*
 * Declares only int constants and no methods, grouped by comments into basic client requests, date
 * and holiday management, task groups, the internal viewer, and server print and export. Any class
 * that implements the interface can use the names unqualified.
 */
package oz.scheduler.cp;

public interface IMessageConst {
	
	/**
	 * Six consecutive values from 6547 to 6552 sit well above the request codes that follow.
	 */
	int SCHEDULER_CP_OLD 		    = 6547;
	int SCHEDULER_CP_TASKRESULT     = 6548;
	int SCHEDULER_CP_TASKNAME       = 6549;
	int SCHEDULER_CP_ERRORMESSAGE   = 6550;
	int SCHEDULER_CP_SVGLICENSE     = 6551;
	int SCHEDULER_CP_VIEWERCNT      = 6552;
	
	// 기본 클라이언트 프로토콜
	int SCHEDULER_CP = 6552;
    /**
     * Request codes in this group run from 11 to 47, with no constant holding 29.
     */
    int GET_FILELIST 				= 11;
    int GET_PROGRAM_FILELIST        = 12;
    int GET_TASKINFOFILE            = 13;
    int GET_FILE                    = 14;
    int GET_PROGRAM_FILE            = 15;
    int GET_TASKINFO                = 16;
    int GET_SCHEDULER_CONFIG        = 17;
    int REMOVE_DIRECTORY            = 18;
    int REMOVE_FILE                 = 19;
    int REMOVE_PROGRAM_DIRECTORY    = 20;
    int REMOVE_PROGRAM_FILE         = 21;
    int REMOVE_TASKINFO             = 22;
    int SET_TASKINFO                = 23;
    int GET_TASKINFOLIST                = 24;
    int CREAT_DIRECTORY            = 25;
    int CREAT_PROGRAM_DIRECTORY        = 26;
    int SET_SCHEDULERCONFIG 		    = 27;
    int SET_TASKPAUSE                = 28;
    int SET_TASKRESUME 				= 30;
    int PUT_PROGRAM_FILE 				= 31;
    int MAKE_PDF                = 32;
    int MAKE_PDF_POOLING 				= 33;    
    int LOGIN_SERVER 		    = 34;
    int GET_LOG_CONFIG 		    = 35;
    int SET_LOG_CONFIG 		    = 36;
    int GET_LOG_FILE            = 37;
    int GET_ODI_LIST            = 38;
    int GET_REALTIME_LOG		= 39;
    int MAKE_EXPORT 			= 40;
    int GET_DEFAULT_PARAM		= 41;
    int GET_LOG_LIST 			= 42;
    int GET_MONLOG_LIST			= 43;
    int GET_MONLOG_FILE			= 44;
    int GET_RECENT_LOG			= 45;
    int GET_MON_RECENT_LOG      = 46;
    int GET_DIRECT_PRINT		= 47;
    
    int PING			= 51;
    int OLDOZSLIST = 52;
    int OZSCONV = 53;
    
    /**
     * Stop and restart use 100 and 101; later groups climb to 132 but leave 99 and 102 to 109
     * unassigned.
     */
    int SCHEDULER_STOP                = 100;
    int SCHEDULER_RESTART             = 101;
    
    // 일(날짜) 관리 클라이언트 프로토콜
    int GET_TASKHOLIDAY                = 61;
    int GET_TASKHOLIDAYGROUP           = 62;
    int ADD_TASKHOLIDAY                = 71;
    int MODIFY_TASKHOLIDAY             = 72;
    int DELETE_TASKHOLIDAY             = 73;
    int ADD_TASKHOLIDAYGROUP           = 74;
    int MODIFY_TASKHOLIDAYGROUP        = 75;
    int DELETE_TASKHOLIDAYGROUP        = 76;
    int SET_TASKHOLIDAYGROUP_REF_ITEM = 77;
    int DELETE_TASKHOLIDAYGROUP_REF_ITEM = 78;
    int SAVE_TASKHOLIDAY = 79;
    
    /**
     * 80 to 86 follow in order right after the holiday block.
     */
    int GET_VERSIONS = 80;

    int DIRECT_EXPORT_TASKRESULT = 81;
    int DIRECT_PRINT_TASKRESULT  = 82;
    
    int GET_S_RECENT_LOG_EX = 83;
    int GET_S_MON_RECENT_LOG_EX = 84;   
    int GET_THREAD_DUMP = 85;
    
    int OZUDE_CLASSNAME_LIST  = 86;

    // 작업그룹 관련 클라이언트 프로토콜
    int TASKGROUP_ADD = 87;//작업그룹추가
    int TASKGROUP_MODIFY = 88;//그룹수정
    int TASKGROUP_MODIFY_TASKID = 89;//그룹내 작업플래그수정
    int TASKGROUP_DELETE = 90;//그룹삭제
    int TASKGROUP_INFO = 91;//그룹정보
    int TASKGROUP_IN_GROUP = 92;//그룹내작업리스트
    int TASK_ITEM_IN_GROUP = 94;//한작업이 속한 그룹정보
    int DIRECT_EXPORT_TASKRESULT_FAIL = 95;
    int TASKGROUP_COPY = 96;
    int TASKGROUP_COPY_TASKID = 97;
    /**
     * Before adding a code, check every group: values are assigned across the whole interface, not
     * per group, so a clash is easy to miss.
     */
    int DIRECT_EXPORT_BYTE_ARRAY = 98;
    
    //Internal Viewer Client Protocol
    int SVGVIEWER_NEWFRAME = 110;
    int SVGVIEWER_CHECKSTATUS = 111;
    int SVGVIEWER_GETPAGE = 112;
    int SVGVIEWER_REQUEST_EXPORT = 113;
    int SVGVIEWER_CHECK_EXPORT = 114;
    int SVGVIEWER_GET_EXPORT = 115;
    int SVGVIEWER_REQUEST_PRINT = 116;
    int SVGVIEWER_CHECK_PRINT = 117;
    int SVGVIEWER_GET_PRINT = 118;
    int SVGVIEWER_GET_PROPERTY = 119;
    int SVGVIEWER_SET_PROPERTY = 120;
    int GET_LICENSE_INFO = 121;
    
	
    // Server Print
    int REQUEST_SCHEDULER_PRINT = 122;
    int CHECK_SCHEDULER_PRINT = 123;
    int GET_SCHEDULER_PRINT = 124;
    
    int REQUEST_SCHEDULER_EXPORT = 125;
    int CHECK_SCHEDULER_EXPORT = 126;
    int GET_SCHEDULER_EXPORT = 127;
    
    int SVGVIEWER_GETMHTPAGE = 128;
    int SVGVIEWER_GETIMAGE = 129;
    int SVGVIEWER_GETPDFPAGE = 130;
    
    /**
     * 131 and 132 are the highest values outside the 6547 to 6552 group.
     */
    int GET_TASKWAITTIME = 131;
    int GET_TASK_WAIT_COUNT = 132;
    
}
