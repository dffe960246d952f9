/*
 * Gathers the names used to look up scheduler settings, mail and log options, together with task
 * status characters and numbered task types with their string names. As an interface, every field
 * is implicitly public static final, so classes can implement it to use the names unqualified.
 */
package oz.scheduler;

public interface SchedulerConstants
{
	public final String TASK_INFO_DIR_NAME = "SchedulingInfoFilePath";
	/**
	 * Holds the same text as KEY_PORT below, so both constants name one setting.
	 */
	public final String RMI_PORT_NO_NAME = "SchedulerPort";

	public final String TEMP_REPOSITORY_DIR_NAME = "TempRepositoryFilePath";
	public final String REPOSITORY_ROOT_DIR_NAME = "RepositoryFileRootPath";
	public final String EXP_REPOSITORY_DIR_NAME = "ExternalProgramFilePath";
	public final String SMTP_SERVER_NAME = "SMTPServer";
	public final String SMTP_SERVER_PORT_NAME = "SMTPServerPort";
	public final String MAIL_FROM_NAME = "MailFrom";
	public final String MAIL_CHARACTERSET = "MailCharacterSet";	//メール本文・メールタイトルに使う文字セット
	public final String MAIL_ENABLE_SSL = "EnableSSL";
	public final String MAIL_SUBJECT_PREFIX = "PrefixSubjectMessage";
	
	//Timeout
	public final String SMTP_CONNECTIONTIMEOUT = "SMTPConnectionTimeout";
	public final String SMTP_SENDTIMEOUT = "SMTPSendTimeout";

	public final String KEY_REMOVE_PARAM_FILE = "REMOVE_PARAM_FILE";
	public final String KEY_LEAVE_DM_WHEN_EXPORT = "LeaveDataModuleWhenExportingReport";

    public final String KEY_HOME = "path.oz.scheduler.home";
    public final String KEY_PORT = "SchedulerPort";
    public final String KEY_FILENAME = "path.scheduler.file";
    public final String KEY_LICENSE = "path.scheduler.license";
    public final String KEY_LOG_FILENAME = "path.scheduler_log.file";
    public final String KEY_TASKHOLIDAY_FILENAME = "path.taskholiday.file";
    public final String KEY_SVGVIWER_FILENAME = "path.scheduler_svgviewer.file";

    public final String ERROR_NOTIFY_NAME = "ErrorNotifyToSender";

    //scheduler result log properties
    public final String RESULT_LOG = "result.log";
    /**
     * Rolling of the result log is set by several keys under the ResultLog prefix, while the
     * history limit uses a ROLLING_FILE prefix.
     */
    public final String MAX_FILE_SIZE_NAME = "ResultLog.MaxFileSize";
    public final String MAX_BACKUP_INDEX_NAME = "ResultLog.MaxBackupIndex";
    public final String MAX_HISTROY = "ROLLING_FILE.MaxHistory";
    public final String RESULT_LOLLING_TYPE = "ResultLog.RollingType";
    public final String RESULT_DATEPATTERN = "ResultLog.DatePattern";
    
    public final String SERVER_USE_USL = "USL.useCheck";

	// @state
	public static final char STATUS_WAITING = 'W';
	public static final char STATUS_RUNNING = 'R';
	public static final char STATUS_SCHEDULING_PAUSE = 'P';
	/**
	 * DUMMY_TYPE shares the char range of the status codes, so a new status must not reuse X.
	 */
	public static final char DUMMY_TYPE     = 'X';

	// scheduler setting of viewer and view type
	public final String VIEWER_TYPE  = "ViewerType";
	public final String VIEW_TYPE = "ViewType";
	public final String ViewerType_APPLET = "Applet";
	public final String ViewerType_ACTIVEX = "ActiveX";
	public final String ViewerType_1_3 = "Sun1.3";
	public final String ViewerType_NONE = "NONE";

	//	viewer and view type counters
	public final String Viewer_Concurrent_Count = "ViewerConcurrentCount";
	public final String View_Concurrent_Count = "ViewConcurrentCount";
	public final String Viewer_Timeout = "ViewerTimeout";

	public final String LOG_APPENDER_FILE = "log4j.appender.F1.File";

	// @task type
	public final static int TASK_BASIC = 0;
	public final static int TASK_DIRECT = 1;
	public final static int TASK_OZU = 2;
	public final static int TASK_SDM = 3;
	public final static int TASK_PRINT = 4;
	public final static int TASK_BASIC_EX = 5;
	public final static int TASK_AVIEWERTAG = 6;

	public final static String TASK_BASIC_STR = "default";
	/**
	 * The text for TASK_DIRECT is viewerTag and for TASK_BASIC_EX is NONE, so the string names do
	 * not follow the constant names.
	 */
	public final static String TASK_DIRECT_STR = "viewerTag";
	public final static String TASK_OZU_STR = "OZU";
	public final static String TASK_SMD_STR = "SDM";
	public final static String TASK_PRINT_STR = "PRINT";
	public final static String TASK_BASIC_EX_STR = "NONE";
	public final static String TASK_AVIEWERTAG_STR = "AViewerTag";

	/**
	 * The user id and password each have a plain and an _encrypted key name, as distinct settings.
	 */
	public final static String SMTP_ID = "SMTPUserID";
	public final static String SMTP_PW = "SMTPUserPassword";
	public final static String SMTP_ID_ENC = "SMTPUserID_encrypted";
	public final static String SMTP_PW_ENC = "SMTPUserPassword_encrypted";

	public final static String MAILSEND_RETRY_COUNT = "MailSendRetryCount";
	public final static String MAILSEND_RETRY_PERIODTIME = "MailSendRetryPeriodTime";

	//Task holiday
	public final String TASK_HOLIDAY = "TaskHoliday";
	public final String IDLETIME_CLASSNAME = "IdleTime.Classname";
	public final String IDLETIME_OVERTIME = "IdleTime.Overtime";
	
	public final String Limited_ViewerCount_MemoryPercentage = "LimitedViewerCount_MemoryPercentage";
	
	//HTML5 SVG VIEWER
	final public String SVGVIEWER_DIR_NAME = "html5SVGViewerRepositoryFilePath";
	final public String SVGVIEWER_DELETEFILETIME = "deleteFileTime";
	final public String SVGVIEWER_CONNECTION_SERVLET = "html5SVGServerURL";
	//repositoryファイルの削除ルール
	final public String REPOSITORYFILE_DELETETIME = "RepositoryFileDeleteTime";

	public final String TASK_RETRY = "TaskRetry";
	
	/**
	 * UNIQUE_FILENAME is declared static explicitly, but it is no different from the fields that
	 * are static by being in an interface.
	 */
	public static final String UNIQUE_FILENAME = "RepositoryUniqueFileName";
	final public String TEMPREPOSITORYFILE_DELETEDAY = "TempRepositoryFileDeleteDay";
}
