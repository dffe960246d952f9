/*
 * Carries a control request from client to scheduler and runs it. Control requests cover report
 * export, PDF creation, printing, task pause and resume, scheduler configuration, and version and
 * thread-dump queries. read and write serialize the header, an int type and the ServerInfo, then a
 * payload that depends on the type. That payload is two property sets for the export and print
 * types, one for SET_SCHEDULERCONFIG, or a task id for pause and resume. fetchMessage applies
 * license checks, dispatches on type to ClientManager or to local queries, fills an
 * OZSCHDResponseControl and writes it to the output stream.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.lang.reflect.Method;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

/**
 * This class is used for controlling task via calling method
 * {@code makePDF}, {@code export}, {@code print},
 * {@code exortByteArray}, {@code setTaskPause},
 * {@code setTaskResume}, or {@code setSchedulerConfig}.
 */
public class OZSCHDRequestControl extends OZSCHDRequestAbstract implements IMessageConst {
	private static final OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OZSCHDRequestControl");
    public OZSCHDRequestControl() {
        super();
        setClassName("oz.scheduler.cp.message.OZSCHDRequestControl");
    }

    private ServerInfo serverInfo;

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }


    private String taskId = "";

    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    private int type;

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * Report properties. read fills them only for the export, print and SET_SCHEDULERCONFIG types;
     * otherwise they stay null unless set directly.
     */
    private SortProperties properties;

    public SortProperties getProperty() {
        return this.properties;
    }

    public void setProperty(SortProperties property) {
        this.properties = property;
    }
   
    /**
     * Second property set, read and written only for the export and print types. fetchMessage also
     * reads "global.processorid" from it to label log lines.
     */
    protected SortProperties exportMap;

    /**
     * Gets a {@code SortProperties} object that represents
     * a properties used for a report.
     *
     * @return a {@code SortProperties} object that represents
     * a properties used for a report
     */
    public SortProperties getExportProperty() {
        return this.exportMap;
    }

    /**
     * Sets a {@code SortProperties} object that represents
     * a properties used for a report.
     *
     * @param exportMap a {@code SortProperties} object that represents
     *                  a properties used for a report
     */
    public void setExportProperty(SortProperties exportMap) {
        this.exportMap = exportMap;
    }


    @Override
    public void read(OZDataInputStream in) throws IOException {


        try {
            super.read(in);

            // The type is read before ServerInfo and decides which payload follows, so write must
            // keep the same order: int type, ServerInfo, payload.
            this.type = in.readInt();
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(in);

            // Types not listed here carry no payload, and properties, exportMap and taskId keep
            // whatever values the object already had.
            switch (this.type) {
            // export, print 요청: 리포트 속성과 export 속성을 읽음
                case MAKE_PDF:
                case MAKE_PDF_POOLING:
                case MAKE_EXPORT:
                case GET_DIRECT_PRINT:
                case DIRECT_EXPORT_TASKRESULT:
                case DIRECT_PRINT_TASKRESULT:
                case DIRECT_EXPORT_TASKRESULT_FAIL:
                case DIRECT_EXPORT_BYTE_ARRAY:
                    this.properties = readProperties(in);
                    this.exportMap = readProperties(in);
                    break;
                case SET_SCHEDULERCONFIG: // 서버측에서 환경파일을 Set한다.
                    this.properties = readProperties(in);
                    break;
                case SET_TASKPAUSE: // 태스크 일시정지
                case SET_TASKRESUME: // 태스크 재개
                    this.taskId = in.readString();
                    break;
            }
        }
        catch (IOException io) {
            // The error is logged and rethrown unchanged; readMe in the base class turns it into a
            // SchedulerException.
            log.error("Error occured during reading Message via network", io);
            throw io;
        }
    }


    @Override
    public void write(OZDataOutputStream out) throws IOException {

        super.write(out);

        out.writeInt(this.type);

        // serverInfo must be set before write is called, since it is written for every type.
        this.serverInfo.write(out);
        switch (this.type) {
            case MAKE_PDF_POOLING:
            case MAKE_EXPORT:
            case GET_DIRECT_PRINT:
            case DIRECT_EXPORT_TASKRESULT:
            case DIRECT_PRINT_TASKRESULT:
            case DIRECT_EXPORT_TASKRESULT_FAIL:
            case DIRECT_EXPORT_BYTE_ARRAY:
                writeProperties(out, properties);
                writeProperties(out, exportMap);
                break;
            // MAKE_PDF writes the same two property sets as the cases above, matching what read
            // expects for it.
            case MAKE_PDF:
            	writeProperties(out, properties);
                writeProperties(out, exportMap);
                break;
            case SET_SCHEDULERCONFIG: // 서버측에서 환경파일을 Set한다.
                // writeProperties calls methods on its argument, so properties must be non-null
                // for this type and for the export and print types.
                writeProperties(out, properties);
                break;
            case SET_TASKPAUSE:
            case SET_TASKRESUME:
                out.writeString(this.taskId);
                break;

        }
    }

    @Override
    public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
        try {
            // In SVG service mode only request types 27, 51, 80 and 85 are let through. Any other
            // type fails with code 270006001 before any work is done.
            if(OZScheduler.isSVGSERVICE()){
                switch(type){
                    case 27:
                    case 51:
                    case 80:
                    case 85:
                    break;
                    default:
                        throw new SchedulerException(270006001, "Scheduler server license does not exist.");
                }
            }
            // When getImmediately is true, types 32, 33, 40, 47, 81, 82, 95 and 98 need the report
            // property launch_type to equal "immediately", ignoring case. Otherwise code 270006002
            // is thrown. Other types pass unchecked.
            if(OZScheduler.getImmediately()){
                switch(type){
                    case 32:
                    case 33:
                    case 40:
                    case 47:
                    case 81:
                    case 82:
                    case 95:
                    case 98:
                        if(!properties.getProperty("launch_type").equalsIgnoreCase("immediately")){
                            log.error("Requested service is not supported in this license");
                            throw new SchedulerException(270006002, "Requested service is not supported in this license");
                        }
                    break;
                }
            }
            log.debug("Reading Message is successfully completed");

            // The response carries this request's version and type; each case below adds only its
            // own result.
            OZSCHDResponseControl response = new OZSCHDResponseControl();
            response.setVersion(getVersion());
            response.setType(getType());
            String processorName = "";
            // Builds a log prefix from exportMap's "global.processorid". A value of P1 becomes
            // "[P1] ", and a missing, null or empty value leaves the prefix empty.
            if(exportMap!=null){
            	if(exportMap.get("global.processorid")!=null){
            		processorName = (String)exportMap.get("global.processorid");
            		if(!StringUtil2.isNullOrEmpty(processorName)){
            			processorName = "["+processorName+"] ";
            		}
            	}

            }
            log.debug(processorName+"Function Type [" + OZSCHDRequestAbstract.getTypeName(getType()) + "]");

            ClientManager manager = ClientManager.getInstance();
            // Types with no case here still get a response, holding only the version and type.
            switch (type) {
                case SET_SCHEDULERCONFIG: // 서버측에서 환경파일을 Set한다.
                    manager.setSchedulerConfig(serverInfo, properties);
                    break;
                case SET_TASKPAUSE:
                    manager.setTaskPause(serverInfo, taskId);
                    break;
                case SET_TASKRESUME:
                    manager.setTaskResume(serverInfo, taskId);
                    break;
                case DIRECT_EXPORT_TASKRESULT:
                    // DIRECT_EXPORT_TASKRESULT and MAKE_EXPORT both call export with true. The
                    // first returns the whole result object, while MAKE_EXPORT returns only its
                    // isSuccessful flag.
                    response.setDirectExportResult(manager.export(serverInfo, properties, exportMap, true));
                    break;
				case DIRECT_EXPORT_BYTE_ARRAY:
					response.setDirectExportByteArray(manager.exortByteArray(serverInfo, properties, exportMap, true));
                    break;
                case MAKE_EXPORT:
                    response.setResult(manager.export(serverInfo, properties, exportMap, true).isSuccessful);
                    break;
            	case DIRECT_EXPORT_TASKRESULT_FAIL:
                    // Same export call as above but with false as the last argument, and it
                    // returns the full result.
                    response.setDirectExportResult(manager.export(serverInfo, properties, exportMap, false));
                    break;
            		
                case MAKE_PDF:
                    response.setResult(manager.makePDF(serverInfo, properties, exportMap));
                    break;
                case DIRECT_PRINT_TASKRESULT:
                    response.setDirectPrintResult(manager.print(serverInfo, properties, exportMap));
                    break;
                case GET_DIRECT_PRINT:  // 서버에 저장된 리포트를 프린트함.
                    // Like DIRECT_PRINT_TASKRESULT, but only the isSuccessful flag of the print
                    // result is sent back.
                    response.setResult(manager.print(serverInfo, properties, exportMap).isSuccessful);
                    break;
                case GET_VERSIONS: // 스케쥴러와 실행 환경의 버전 정보
                    // Version details come from JVM system properties and OZSCHEDULERVER; no
                    // ClientManager call is made.
                    SortProperties ver = new SortProperties();
                    ver.setProperty("os.name", System.getProperty("os.name"));
                    ver.setProperty("os.version", System.getProperty("os.version"));
                    ver.setProperty("java.vendor", System.getProperty("java.vendor"));
                    ver.setProperty("java.version", System.getProperty("java.version"));
                    ver.setProperty("scheduler.version", OZSCHEDULERVER.getVersion());
                    try{
                        Runtime r = Runtime.getRuntime();
                    	// availableProcessors is looked up by reflection and any failure is
                    	// swallowed, so cpu.count is simply left out when the call fails.
                    	Method m = r.getClass().getMethod("availableProcessors");
                        ver.setProperty("cpu.count", m.invoke(r).toString());

                    }catch(Exception ex){

                    }
                    response.setSchedulerVersions(ver);
                    break;
                case GET_THREAD_DUMP: // 스레드 덤프
                    String dmp;
                    try{
                        // Catching Throwable covers errors as well as exceptions. If the dump
                        // fails, fallback text naming the running Java version is sent in its
                        // place.
                        dmp = StringUtil2.threadDump();
                    }catch(Throwable x){
                        dmp = "Thread Dump is available in more than JRE1.5. your jre version is "+System.getProperty("java.version")+".";
                        dmp+="\r\n";
                    }
                    response.setThrreadDumpLog(dmp);
                    break;
                case OZUDE_CLASSNAME_LIST:
                    response.setUDEClass(PropertiesManager.getUDEClass());
                    break;

            }

            // The response is written only when every step above succeeded. On failure nothing is
            // written here and the exception goes to the caller.
            response.write(out);
            out.flush();

        }
        catch (SchedulerException se) {
            log.error("Exception occured during fetching", se);
            throw se;
        }
        catch (IOException io) {
            log.error("Exception occured during fetching", io);
            throw new SchedulerException(20701000, io.getMessage());
        }
    }
}
