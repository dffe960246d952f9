/*
 * Client-side facade that turns each scheduler operation into one request/response exchange over a
 * TCP channel built once in the constructor and shared by all calls. Most remote calls open a
 * socket through the channel, fill a typed request with a type code and the caller's data, send
 * it, cast the reply to the matching response type and pull one result out of it, then release the
 * socket in a finally clause. Most of them let SchedulerException pass through unchanged, while
 * directExportResult, ping and getOZSList catch failures and return a fallback value instead.
 * getRealTimeLog differs: it leaves its socket open and hands it to a LogReceiver kept in a field
 * that getLogAgent returns.
 */
package oz.scheduler.cp.client;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import oz.framework.cp.receiver.LogReceiver;
import oz.framework.cp.receiver.MessageBuffer;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.OdiEntry;
import oz.framework.scheduler.SchedulerInfo;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.cp.message.OZSCHDRequestControl;
import oz.scheduler.cp.message.OZSCHDRequestFile;
import oz.scheduler.cp.message.OZSCHDRequestLog;
import oz.scheduler.cp.message.OZSCHDRequestProperty;
import oz.scheduler.cp.message.OZSCHDRequestStopScheduler;
import oz.scheduler.cp.message.OZSCHDRequestTaskHoliday;
import oz.scheduler.cp.message.OZSCHDRequestTaskInfo;
import oz.scheduler.cp.message.OZSCHDRequestTaskResult;
import oz.scheduler.cp.message.OZSCHDRequestUser;
import oz.scheduler.cp.message.OZSCHDResponseControl;
import oz.scheduler.cp.message.OZSCHDResponseFile;
import oz.scheduler.cp.message.OZSCHDResponseLog;
import oz.scheduler.cp.message.OZSCHDResponseProperty;
import oz.scheduler.cp.message.OZSCHDResponseTaskHoliday;
import oz.scheduler.cp.message.OZSCHDResponseTaskInfo;
import oz.scheduler.cp.message.OZSCHDResponseTaskResult;
import oz.scheduler.cp.message.OZSCHDResponseUser;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;
import oz.util.SortProperties;

/**
 * OZ Scheduler Manager interface API
 * 
 */
public class OutterAPI {
    
    /**
     * SCHDTCPChannel 객체
     */
    private SCHDTCPChannel channel;

    
    /**
     * constructor
     * @param iP - scheduler ip
     * @param portNo - scheduler port
     */
    public OutterAPI(String iP, int portNo) {
        // Wraps the ip and port in a SchedulerInfo with an empty third argument. The resulting
        // channel is the only connection setting the instance holds, so every call below goes to
        // this address.
        channel = new SCHDTCPChannel(new SchedulerInfo(iP, portNo, ""));
    }  
    
    /**
     * constructor
     * @param info - scheduler connection info
     */
    public OutterAPI(SchedulerInfo info) {
        // Builds the shared channel from caller-supplied connection info instead of an address
        // pair.
        channel = new SCHDTCPChannel(info);
    }  
    
    /**
     * Asks the scheduler for its ODI entries filtered by item, category and group name, and
     * returns the array from the reply unchanged. The socket is obtained before the try block, so
     * if connect throws there is no socket and the finally clause is never entered.
     */
    public OdiEntry[] getODIList(ServerInfo serverInfo, String itemName, String categoryName, String groupName)  throws SchedulerException {
        OdiEntry[] odiEntry = null;
        Socket socket = channel.connect();
        OZSCHDRequestTaskInfo request = null;
        OZSCHDResponseTaskInfo response = null;
        try {
            // Every call follows one pattern: open a socket, send one typed request, read one
            // typed response, then release the socket in finally. The code given to setType
            // selects the operation on the scheduler, so it must stay paired with the request and
            // response classes used here.
            request = new OZSCHDRequestTaskInfo();
            request.setType(IMessageConst.GET_ODI_LIST);
            request.setServerInfo(serverInfo);
            request.setItemName(itemName);
            request.setCategoryName(categoryName);
            request.setGroupName(groupName);
            channel.sendMessage(socket, request);
            // The cast assumes the scheduler answers GET_ODI_LIST with an OZSCHDResponseTaskInfo.
            // Any other reply type raises ClassCastException, which the catch below does not
            // handle, but the exception still passes through finally, so the socket is released.
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
            odiEntry = response.getODIList();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return odiEntry;
    }
	
    /**
     * Sends the given server credentials with the LOGIN_SERVER code and returns the login flag
     * from the reply. False is only the starting value; the reply's flag replaces it whenever
     * receiveMessage returns normally.
     */
    public boolean login(ServerInfo serverInfo) throws SchedulerException {
        boolean loginResult = false;
        Socket socket = null;
        socket = channel.connect();
        OZSCHDRequestUser request = null;
        OZSCHDResponseUser response = null;
        try {
            request = new OZSCHDRequestUser();
            request.setType(IMessageConst.LOGIN_SERVER);
            request.setServerInfo(serverInfo);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseUser)channel.receiveMessage(socket);
            loginResult = response.getIsLogin();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return loginResult;
        
    }

    /**
     * Reads the scheduler's log settings. The same OZSCHDRequestLog/OZSCHDResponseLog pair also
     * serves getLogFile, setLogConfiguration and getRealTimeLog, and only the type code tells
     * these operations apart.
     */
    public SortProperties getLogConfiguration(ServerInfo serverInfo) throws SchedulerException {
        
        SortProperties properties = null;
        Socket socket = channel.connect();
        OZSCHDRequestLog request = null;
        OZSCHDResponseLog response = null;
        try {
            request = new OZSCHDRequestLog();
            request.setType(IMessageConst.GET_LOG_CONFIG);
            request.setServerInfo(serverInfo);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseLog)channel.receiveMessage(socket);
            properties = response.getProperty();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return properties;
    }

    /**
     * Returns the log file as raw bytes taken from the reply. The whole content arrives in one
     * response and is returned as a single array.
     */
    public byte[] getLogFile(ServerInfo serverInfo) throws SchedulerException {
        
        byte[] logFileBytes = null;
        Socket socket = channel.connect();
        OZSCHDRequestLog request = null;
        OZSCHDResponseLog response = null;
        try {
            request = new OZSCHDRequestLog();
            request.setType(IMessageConst.GET_LOG_FILE);
            request.setServerInfo(serverInfo);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseLog)channel.receiveMessage(socket);
            logFileBytes = response.getLogFile();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return logFileBytes;
    }
	
    /**
     * Sends the new log settings. The reply is received but not inspected, so the method returns
     * normally as soon as receiveMessage returns, and problems surface only as exceptions.
     */
    public void setLogConfiguration(ServerInfo serverInfo, SortProperties property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestLog request = null;
        OZSCHDResponseLog response = null;
        try {
            request = new OZSCHDRequestLog();
            request.setType(IMessageConst.SET_LOG_CONFIG);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseLog)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
	
    /**
     * Registers a task from its property set plus its export settings, and returns the task id
     * carried in the reply.
     */
    public String setTaskInfo(ServerInfo serverInfo, SortProperties property, SortProperties exportProperty) throws SchedulerException {
        String taskId = null;
        Socket socket = channel.connect();
        OZSCHDRequestTaskInfo request = null;
        OZSCHDResponseTaskInfo response = null;
        try {
            // For an SDM task, the caller's property object is changed in place to carry
            // dm_server_check=check before it is sent. task_type is compared ignoring case, so
            // "sdm" and "SDM" both match. A null property throws NullPointerException here, inside
            // the try, so the socket is still released.
            String report_type = property.getProperty("task_type");
            if(report_type!= null && report_type.equalsIgnoreCase("SDM")){
        		property.setProperty("dm_server_check", "check");
            }
            // An SDM task with no export settings sends an empty SortProperties instead of null.
            // Other task types pass exportProperty through as given, including null.
            if(exportProperty == null && report_type!= null && report_type.equalsIgnoreCase("SDM")){
            	exportProperty = new SortProperties();
            }
            request = new OZSCHDRequestTaskInfo();
            request.setType(IMessageConst.SET_TASKINFO);
            request.setServerInfo(serverInfo);
            request.setProperty(property);            
            request.setExportProperty(exportProperty);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
            taskId = response.getTaskId();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return taskId;
    }
    
    /**
     * Fetches one task's settings by id. The reply yields an array of SortProperties through
     * getProperties, unlike getSchedulerConfig, which reads a single set from the same response
     * type.
     */
    public SortProperties[] getTaskInfo(ServerInfo serverInfo, String taskId) throws SchedulerException {
        
        SortProperties[] properties = null;
        Socket socket = channel.connect();
        OZSCHDRequestProperty request = null;
        OZSCHDResponseProperty response = null;
        try {
            request = new OZSCHDRequestProperty();
            request.setType(IMessageConst.GET_TASKINFO);
            request.setServerInfo(serverInfo);
            request.setTaskId(taskId);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseProperty)channel.receiveMessage(socket);
            properties = response.getProperties();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }    
        return properties;
    }
	
    /**
     * Only the server info goes out with this request, with no filter, and the reply's task list
     * is returned as is.
     */
    public ScheduledTask[] getTaskInfoList(ServerInfo serverInfo) throws SchedulerException {
        
        ScheduledTask[] result = null;
        Socket socket = channel.connect();
        OZSCHDRequestTaskInfo request = null;
        OZSCHDResponseTaskInfo response = null;
        try {
            request = new OZSCHDRequestTaskInfo();
            request.setType(IMessageConst.GET_TASKINFOLIST);
            request.setServerInfo(serverInfo);
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
            result = response.getTaskList();
        }
        catch (SchedulerException e) {
            throw e;
        }
        finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
	
    /**
     * Queries task results between startDate and endDate for taskId. The dates are sent as plain
     * strings, with no parsing or checking on this side.
     */
    public TaskResult[] getTaskResultList(ServerInfo serverInfo, String startDate, String endDate, String taskId) throws SchedulerException {
        
        TaskResult[] infoList = null;
        Socket socket = channel.connect();
        OZSCHDRequestTaskResult request = null;
        OZSCHDResponseTaskResult response = null;
        try {
            request = new OZSCHDRequestTaskResult();
            request.setServerInfo(serverInfo);
            request.setStartDate(startDate);
            request.setEndDate(endDate);
            request.setTaskId(taskId);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseTaskResult)channel.receiveMessage(socket);
            infoList = response.getResultList();
        }
        catch (SchedulerException e) {
            throw e;
        }
        finally{
            channel.releaseSocket(socket);
        }
        return infoList;
    }
	
    /**
     * Downloads a task info file by name and returns its bytes from the reply as is.
     */
    public byte[] getTaskInfoFile(ServerInfo serverInfo, String fileName) throws SchedulerException {
        
        byte[] taskInfoFile = null;
        Socket socket = channel.connect();
        OZSCHDRequestFile request = null;
        OZSCHDResponseFile response = null;
        try {
            request = new OZSCHDRequestFile();
            request.setType(IMessageConst.GET_TASKINFOFILE);
            request.setServerInfo(serverInfo);
            request.setFileName(fileName);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseFile)channel.receiveMessage(socket);
            taskInfoFile = response.getBytes();
        }
        catch (SchedulerException e) {
            throw e;
        }
        finally{
            channel.releaseSocket(socket);
        }
        return taskInfoFile;
    }
	
    /**
     * Removes a task by id. The reply is awaited but ignored, so success shows only as the method
     * returning without an exception.
     */
    public void removeTaskInfo(ServerInfo serverInfo, String taskId) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestTaskInfo request = null;
        OZSCHDResponseTaskInfo response = null;
        try {
            request = new OZSCHDRequestTaskInfo();
            request.setType(IMessageConst.REMOVE_TASKINFO);
            request.setServerInfo(serverInfo);
            request.setTaskId(taskId);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
    
    /**
     * Sends the stop request and returns without reading any reply. The socket is released
     * straight after sendMessage, so the caller learns only whether the send itself failed.
     * forceYN travels through setForcyStop.
     */
    public void stopScheduler(ServerInfo serverInfo, boolean forceYN) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestStopScheduler request = null;
        try {
            request = new OZSCHDRequestStopScheduler();
            request.setServerInfo(serverInfo);
            request.setForcyStop(forceYN);
            request.setType(IMessageConst.SCHEDULER_STOP);
            
            channel.sendMessage(socket, request);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
    
    /** 
     * 재시작 수행
     * @param serverInfo
     * @throws SchedulerException
     */
    public void restartScheduler(ServerInfo serverInfo) throws SchedulerException {
        
        // Reuses the stop request class with the SCHEDULER_RESTART code and no force flag. As with
        // stopScheduler, no reply is read before the socket is released.
        Socket socket = channel.connect();
        OZSCHDRequestStopScheduler request = null;
        try {
            request = new OZSCHDRequestStopScheduler();
            request.setServerInfo(serverInfo);
            request.setType(IMessageConst.SCHEDULER_RESTART);
            
            channel.sendMessage(socket, request);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
    
    /** 
     * 스켸쥴러의 속성 조회
     * @param serverInfo
     * @throws SchedulerException
     */
    public SortProperties getSchedulerConfig(ServerInfo serverInfo) throws SchedulerException {
        
        // Returns the single property set from the reply (getProperty), not the array that
        // getTaskInfo reads from the same response type.
        SortProperties properties = null;
        Socket socket = channel.connect();
        OZSCHDRequestProperty request = null;
        OZSCHDResponseProperty response = null;
        try {
            request = new OZSCHDRequestProperty();
            request.setType(IMessageConst.GET_SCHEDULER_CONFIG);
            request.setServerInfo(serverInfo);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseProperty)channel.receiveMessage(socket);
            properties = response.getProperty();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return properties;
    }
    
    /** 
     * 스케쥴러 속성값 설정 
     * @param serverInfo
     * @throws SchedulerException
     */
    public void setSchedulerConfig(ServerInfo serverInfo, SortProperties property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        try {
            // Scheduler settings are written through the control request type, while
            // getSchedulerConfig reads them through the property request. Reading and writing
            // therefore use different message classes.
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.SET_SCHEDULERCONFIG);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
    
    /** 
     * Task pause 명령
     * @param serverInfo
     * @throws SchedulerException
     */
    public void setTaskPause(ServerInfo serverInfo, String taskId) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        try {
            // Pause and resume differ only in the type code. Both send the task id and ignore the
            // reply body.
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.SET_TASKPAUSE);
            request.setServerInfo(serverInfo);
            request.setTaskId(taskId);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
    
    /** 
     * Task resume 명령
     * @param serverInfo
     * @throws SchedulerException
     */
    public void setTaskResume(ServerInfo serverInfo, String taskId) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        try {
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.SET_TASKRESUME);
            request.setServerInfo(serverInfo);
            request.setTaskId(taskId);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
    }
    
    /** 
     * 이 명령은 OZFile을 pooling을 통해 pdf로 만들때 수행됩니다. 
     * @param serverInfo
     * @throws SchedulerException
     */
    public boolean makePDFByPooling(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        boolean result = false;
        try {
            // makePDFByPooling, makePDF, export and print all build the same control request.
            // property carries the task settings and node_property the export settings, and each
            // method returns the reply's boolean result. Only the type code differs between them.
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.MAKE_PDF_POOLING);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getResult();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
    
    /** 
     * 이 명령은 OZFile을 pdf로 만들때 수행됩니다. 
     * @param serverInfo
     * @throws SchedulerException
     */
    public boolean makePDF(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        boolean result = false;
        try {
            request = new OZSCHDRequestControl();
            // MAKE_PDF here, versus MAKE_PDF_POOLING in makePDFByPooling, is the only difference
            // between the two PDF calls.
            request.setType(IMessageConst.MAKE_PDF);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getResult();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
    
    /**
     * export 명령 수행
     * @param serverInfo
     */
    public boolean export(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        boolean result = false;
        try {
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.MAKE_EXPORT);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getResult();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
    
    
    /**
     * Has the same request shape as export, but the DIRECT_EXPORT_TASKRESULT code is paired with
     * reading a DirectExportResult object from the reply, which is returned as is.
     */
    public DirectExportResult directExport(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        DirectExportResult result = null;
        try {
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.DIRECT_EXPORT_TASKRESULT);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getDirectExportResult();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
    
    /**
     * 결과를 받아오는 directexport 명령 수행
     * taskinfo타입 property
     * @param serverInfo
     */
    public DirectExportResult directExportResult(ServerInfo serverInfo, SortProperties property, SortProperties node_property) {        
        // The socket is acquired inside the try, so a failed connect also lands in the catch
        // below. Any Throwable from connecting, sending or receiving becomes a failed
        // DirectExportResult instead of an exception. When connect fails, socket is still null,
        // and that null is what finally hands to releaseSocket.
        Socket socket = null;
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        DirectExportResult result = null;
        // startTime is taken before connecting, so executeTime in a failure result covers the
        // connect attempt as well as the exchange.
        long startTime = System.currentTimeMillis();

        try {
            socket = channel.connect();
            request = new OZSCHDRequestControl();
            // Sends DIRECT_EXPORT_TASKRESULT_FAIL rather than the DIRECT_EXPORT_TASKRESULT code
            // that directExport uses, though both read getDirectExportResult from the reply.
            request.setType(IMessageConst.DIRECT_EXPORT_TASKRESULT_FAIL);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getDirectExportResult();
        }catch (Throwable e) {
            // 실패 시 요청 정보로 실패 결과를 구성
            result = new DirectExportResult();
            // Only the message text of the caught error is kept; its type and stack trace are
            // dropped.
            result.errorMessage = e.getMessage();
            
            // connection.reportName is split at the first "//". For "sales//a.ozr", indexOf gives
            // 5, so categoryName is "sales" and taskName, which starts one character past that
            // index, is "/a.ozr". A name without "//", such as "a.ozr", gives category "/" and
            // task "a.ozr". A missing key defaults to "", which gives task "".
            String reportName = node_property.getProperty("connection.reportName", "");
            String categoryName = null;
            String taskName = null;
            if(reportName.indexOf("//") < 0){
                categoryName = "/";
                taskName = reportName;
            }else{
                categoryName = reportName.substring(0,reportName.indexOf("//"));
                taskName = reportName.substring(reportName.indexOf("//")+1);
            }
            result.taskID = "";
            result.formName = taskName;
            result.isSuccessful = false;
            result.exportFileList = "";
            long endTime = System.currentTimeMillis();
            result.setCompletedTimeConvert(endTime);
            // executeTime is whole seconds as a string, rounded down by long division: 2,750 ms
            // gives "2".
            result.executeTime = (endTime - startTime)/1000L + "";
            result.pageCount = 0;
            result.formCategoryName = categoryName;
            // taskName and taskGroupName come from the task properties, with defaults "" and "/".
            // formName and formCategoryName come from the node properties split above.
            result.taskName = property.getProperty("task_name", "");
            result.taskGroupName = property.getProperty("task_group", "/");
            
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
    
    
    /**
     * 인쇄를 수행한다.
     * @param serverInfo
     */
    public boolean print(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        boolean result = false;
        try {
            request = new OZSCHDRequestControl();
            // print sends GET_DIRECT_PRINT and returns only a boolean. directPrint sends
            // DIRECT_PRINT_TASKRESULT and returns the full DirectPrintResult.
            request.setType(IMessageConst.GET_DIRECT_PRINT);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getResult();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
    
    /**
     * Has the same request shape as print, but the reply is read as a DirectPrintResult object and
     * returned unchanged, with exceptions passed through.
     */
    public DirectPrintResult directPrint(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
        
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        DirectPrintResult result = null;
        try {
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.DIRECT_PRINT_TASKRESULT);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            result = response.getDirectPrintResult();
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return result;
    }
           
   
    
	/**
	 * log를 받아오는 receiver
	 */
    protected LogReceiver lgc = null;
	/**
	 * realTimeLog를 관리하는 MessageBuffer
	 */
    protected MessageBuffer da = null;

    /**
     * logAgent를 반환함.
     * @return LogReceiver
     */
    public LogReceiver getLogAgent() {
        // Returns null until getRealTimeLog has reached the point of creating a receiver. After
        // that it returns the receiver from the most recent such call.
        return lgc;
    }

    /**
     * Opens a long-lived log stream. Each call replaces the da buffer and, once the first reply
     * arrives, the lgc receiver field. Buffers and receivers from earlier calls are then no longer
     * referenced by this object.
     */
    public MessageBuffer getRealTimeLog(ServerInfo serverInfo) throws SchedulerException {
        
        Socket socket = channel.connect();
        // The buffer is assigned to the field before the request is sent. If anything below fails,
        // da already points at the new empty buffer while lgc still holds the previous receiver.
        da = new MessageBuffer();
        try {
            OZSCHDRequestLog request = new OZSCHDRequestLog();
            request.setType(IMessageConst.GET_REALTIME_LOG);
            request.setServerInfo(serverInfo);
            
            channel.sendMessage(socket, request);
            OZSCHDResponseLog response = null;
            OZDataInputStream isin = null;
            OZDataOutputStream isout = null;
            // Both streams wrap the same socket and are kept because the LogReceiver is given them
            // after the method returns. getInputStream and getOutputStream can throw IOException,
            // which is rewrapped below.
            isin = new OZDataInputStream(socket.getInputStream());
            isout = new OZDataOutputStream(socket.getOutputStream());
            // The first reply is read through receiveMessageWithoutCloseSocket from the wrapped
            // input stream, rather than through receiveMessage on the socket. The reply object
            // itself is not used.
            response = (OZSCHDResponseLog)channel.receiveMessageWithoutCloseSocket(isin);
            
            lgc = new LogReceiver(da, isin, isout);
            lgc.start();
        } catch (IOException e) {
            // The IOException is replaced by a SchedulerException that holds only its message, so
            // callers handle a single exception type.
            throw new SchedulerException(e.getMessage());
        }
        catch (SchedulerException e) {
            throw e;
        }
        // 계속 로그를 받아야 하므로 소켓은 닫지 않음
        return da;
    }
    
    /**
     * Reports reachability as a boolean. result starts true and turns false on any Throwable,
     * whether from connecting, sending, receiving or a reply of the wrong type. The request
     * carries a fresh ServerInfo rather than caller credentials.
     */
    public boolean ping(){
        boolean result = true;
        Socket socket = null;
        try {
            socket = channel.connect();
            
            OZSCHDRequestControl request = new OZSCHDRequestControl();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.PING);
            channel.sendMessage(socket, request);
            OZSCHDResponseControl response = (OZSCHDResponseControl)channel.receiveMessage(socket);
        } catch(Throwable e) {
            result = false;
        }finally{
            channel.releaseSocket(socket);        
        }
        return result;
    }
    
    /**
     * This call and those after it build a new ServerInfo for the request instead of taking one
     * from the caller. The holiday map comes back as an OZMap, and the return inside try still
     * runs the finally release before the method completes.
     */
    public OZMap getTaskHolidayInfoList() throws SchedulerException {
        Socket socket = channel.connect();
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.GET_TASKHOLIDAY);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
            return response.getTaskHolidayInfoList();
        } catch (SchedulerException e){
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }  
        
    }
    
    
    /**
     * Uses the same exchange as getTaskHolidayInfoList with the GET_TASKHOLIDAYGROUP code, and
     * reads the group map instead of the holiday map from the same response type.
     */
    public OZMap getTaskHolidayGroupInfoList() throws SchedulerException {
        Socket socket = channel.connect();
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.GET_TASKHOLIDAYGROUP);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
            return response.getTaskHolidayGroupInfoList();
        } catch (SchedulerException e){
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }    
        
    }
    
    
    /**
     * The reply is not examined, so the result is true whenever no exception is thrown, and false
     * is never returned.
     */
    public boolean addTaskHoliday(TaskHolidayInfo taskHolidayInfo) throws SchedulerException {
        Socket socket = channel.connect();
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.ADD_TASKHOLIDAY);
            request.setTaskHolidayInfo(taskHolidayInfo);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        return true;
    }
    
    /**
     * infoName is sent together with the replacement TaskHolidayInfo. Like addTaskHoliday, the
     * method yields true whenever no exception occurs.
     */
    public boolean modifyTaskHoliday(String infoName, TaskHolidayInfo taskHolidayInfo) throws SchedulerException {
        Socket socket = channel.connect();
        
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.MODIFY_TASKHOLIDAY);
            request.setInfoName(infoName);
            request.setTaskHolidayInfo(taskHolidayInfo);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
            channel.releaseSocket(socket);
        }
        
        return true;
    }
    
    /**
     * Deletes several entries in one request through setInfoNames. deleteTaskHolidayGroup, by
     * contrast, sends a single name through setInfoName.
     */
    public boolean deleteTaskHoliday(String[] groupNames) throws SchedulerException {
        Socket socket = channel.connect();

        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.DELETE_TASKHOLIDAY);
            request.setInfoNames(groupNames);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        } catch (SchedulerException e){
            throw e;
        }finally{
        	channel.releaseSocket(socket);
        }
        
        return true;
    }
    /**
     * The group info goes through setTaskHolidayGroupInfo, and the result is true on every normal
     * return, as with addTaskHoliday.
     */
    public boolean addTaskHolidayGroup(TaskHolidayGroupInfo taskHolidayGroupInfo) throws SchedulerException {
        Socket socket = channel.connect();
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.ADD_TASKHOLIDAYGROUP);
            request.setTaskHolidayGroupInfo(taskHolidayGroupInfo);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
        	channel.releaseSocket(socket);
        }
        return true;
    }
    
    /**
     * infoName travels with the new group info, mirroring modifyTaskHoliday, and the reply is
     * ignored apart from any exception.
     */
    public boolean modifyTaskHolidayGroup(String infoName, TaskHolidayGroupInfo holidayGroupInfo) throws SchedulerException {
        Socket socket = channel.connect();
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.MODIFY_TASKHOLIDAYGROUP);
            request.setInfoName(infoName);
            request.setTaskHolidayGroupInfo(holidayGroupInfo);
            
            channel.sendMessage(socket, request);
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        }catch (SchedulerException e) {
            throw e;
        }finally{
        	channel.releaseSocket(socket);
        }
        return true;
    }
    
    public boolean deleteTaskHolidayGroup(String groupName) throws SchedulerException {
        Socket socket = channel.connect();
        try {
            OZSCHDRequestTaskHoliday request = new OZSCHDRequestTaskHoliday();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.DELETE_TASKHOLIDAYGROUP);
            request.setInfoName(groupName);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        } catch (SchedulerException e){
            throw e;
        }finally{
        	channel.releaseSocket(socket);
        }
        return true;
    }

    /**
     * Sends SAVE_TASKHOLIDAY with no payload beyond the fresh ServerInfo. The add, modify and
     * delete calls above each use their own socket and never send this request themselves.
     */
    public void saveTaskHoliday() throws SchedulerException {
        Socket socket = channel.connect();
        
        try {
            OZSCHDRequestTaskHoliday saveRequest = new OZSCHDRequestTaskHoliday();
            saveRequest.setServerInfo(new ServerInfo());
            saveRequest.setType(IMessageConst.SAVE_TASKHOLIDAY);
            channel.sendMessage(socket, saveRequest);

            OZSCHDResponseTaskHoliday response = (OZSCHDResponseTaskHoliday)channel.receiveMessage(socket);
        } catch(SchedulerException e) {
            throw e;
        } finally{
        	channel.releaseSocket(socket);
        }
    }
    
    /**
     * Swallows every Throwable from the exchange and starts from an empty array. It returns
     * whatever the reply's getOldOZSList gave, and that value replaces the empty default only when
     * the exchange completes.
     */
    public String[] getOZSList(String dirPath){
        Socket socket = null;
        String[] OZSList = {};
        try {
            socket = channel.connect();
            
            OZSCHDRequestTaskInfo request = new OZSCHDRequestTaskInfo();
            request.setServerInfo(new ServerInfo());
            // dirPath goes in the oldFilePath field of the task info request. ozsVerConv uses the
            // same field for its source file.
            request.setType(IMessageConst.OLDOZSLIST);
            request.setOldFilePath(dirPath);
            channel.sendMessage(socket, request);
            OZSCHDResponseTaskInfo response = null;
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
            OZSList= response.getOldOZSList();
        } catch(Throwable e){} 
        finally{
        	channel.releaseSocket(socket);
        }
        return OZSList;
    }
    
    /**
     * Sends sourceFile and destFile for conversion. There is no catch, so any exception leaves the
     * method directly. If connect fails, socket is still null when finally passes it to
     * releaseSocket.
     */
    public void ozsVerConv(String sourceFile, String destFile) throws SchedulerException{
        Socket socket = null;
        try {
            socket = channel.connect();
            OZSCHDRequestTaskInfo request = new OZSCHDRequestTaskInfo();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.OZSCONV);
            request.setOldFilePath(sourceFile);
            request.setNewFilePath(destFile);
            channel.sendMessage(socket, request);
            
            OZSCHDResponseTaskInfo response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
        } finally{
        	channel.releaseSocket(socket);
        }
    }
    
    /**
     * Returns the version properties from the control reply. The return inside try completes only
     * after finally has released the socket.
     */
    public SortProperties getSchedulerVersions() throws SchedulerException{
        Socket socket = null;
        try {
            socket = channel.connect();
            OZSCHDRequestControl request = new OZSCHDRequestControl();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.GET_VERSIONS);            
            channel.sendMessage(socket, request);
            OZSCHDResponseControl response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            
            return response.getSchedulerVersions();
        } finally{
        	channel.releaseSocket(socket);
        }
    }
    
    /**
     * Sends GET_S_RECENT_LOG_EX and reads the reply without keeping it, so the method returns
     * nothing and signals failure only by exception.
     */
    public void getAdminShellSchedulerLogTrace() throws SchedulerException {
        Socket socket = null;
        try {
            socket = channel.connect();
            OZSCHDRequestLog request = new OZSCHDRequestLog();
            request.setServerInfo(new ServerInfo());
            request.setType(IMessageConst.GET_S_RECENT_LOG_EX);
            channel.sendMessage(socket, request);
            
            channel.receiveMessage(socket);
        } finally{
        	channel.releaseSocket(socket);
        }
    }
    
    
    /**
     * Returns the thread dump text from the reply.
     */
    public String getThreadDump() throws SchedulerException {
        Socket socket = null;
        try {
            socket = channel.connect();
            OZSCHDRequestControl request = new OZSCHDRequestControl();
            request.setServerInfo(new ServerInfo());
            // Builds the same control request shape as getSchedulerVersions, with a fresh
            // ServerInfo; only the type code and the reply getter differ.
            request.setType(IMessageConst.GET_THREAD_DUMP);            
            channel.sendMessage(socket, request);
            OZSCHDResponseControl response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            
            return response.getThreadDump();
        } finally{
        	channel.releaseSocket(socket);
        }
    }
    
    /**
     * Has the same request shape as directExport, but the reply is read through
     * getDirectExportByteArray and returned as a raw Hashtable. Its key and value types are
     * whatever the response puts in it.
     */
    public Hashtable directExportByteArray(ServerInfo serverInfo, SortProperties property, SortProperties node_property) throws SchedulerException {
 
        Socket socket = channel.connect();
        OZSCHDRequestControl request = null;
        OZSCHDResponseControl response = null;
        try {
            request = new OZSCHDRequestControl();
            request.setType(IMessageConst.DIRECT_EXPORT_BYTE_ARRAY);
            request.setServerInfo(serverInfo);
            request.setProperty(property);
            request.setExportProperty(node_property);
            
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseControl)channel.receiveMessage(socket);
            return response.getDirectExportByteArray();
        }catch (SchedulerException e) {
            throw e;
        }finally{
        	channel.releaseSocket(socket);
        }
    }
    
    /**
     * The -1 starting value is overwritten on every normal return, because a failure leaves
     * through the exception instead. Any -1 the caller sees comes from the reply.
     */
    public int getTaskWaitTime(ServerInfo serverInfo, String taskId) throws SchedulerException {
    	int result = -1;
        Socket socket = channel.connect();
        OZSCHDRequestTaskInfo request = null;
        OZSCHDResponseTaskInfo response = null;
        try {
            request = new OZSCHDRequestTaskInfo();
            request.setType(IMessageConst.GET_TASKWAITTIME);
            request.setServerInfo(serverInfo);
            request.setTaskId(taskId);
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
            result = response.getTaskWaitTime();
        }
        catch (SchedulerException e) {
            throw e;
        }
        finally{
        	channel.releaseSocket(socket);
        }
        return result;
    }

    /**
     * Unlike getTaskWaitTime, this call takes no server info or task id. It sends a fresh
     * ServerInfo and returns the count from the reply.
     */
    public int getTaskWaitCount() throws SchedulerException {
    	int result = -1;
        Socket socket = channel.connect();
        OZSCHDRequestTaskInfo request = null;
        OZSCHDResponseTaskInfo response = null;
        try {
            request = new OZSCHDRequestTaskInfo();
            request.setType(IMessageConst.GET_TASK_WAIT_COUNT);
            request.setServerInfo(new ServerInfo());
            channel.sendMessage(socket, request);
            response = (OZSCHDResponseTaskInfo)channel.receiveMessage(socket);
            result = response.getTaskWaitCount();
        }
        catch (SchedulerException e) {
            throw e;
        }
        finally{
        	channel.releaseSocket(socket);
        }
        return result;
    }

    /**
     * 테스트용 코드
     */
    public static void main(String[] args){
        
        // The client connects to the scheduler at port 9521. The ServerInfo below names a separate
        // address and port, 8004, which travels inside requests as payload, so the two endpoints
        // are set independently.
        OutterAPI sdm = new OutterAPI("127.0.0.1", 9521);
        ServerInfo info = new ServerInfo();
        info.setID("admin");
        info.setPWD("admin");
        info.setIP("127.0.0.1");
        info.setPortNo(8004);
        info.setIsDaemon(true);
        SortProperties property = new SortProperties();
        property.setProperty("report_name", "DateScript.ozr");
        property.setProperty("pdf_output_check", "check");
        property.setProperty("pdf_output_name", "testpdf.pdf");
        property.setProperty("launch_type", "immediately");
        
        property.setProperty("cfg.type", "new");
        // parameter_count is 3, which matches the three numbered parameter_name_N and
        // parameter_value_N pairs set here, each name paired with the value of the same N.
        property.setProperty("parameter_count", "3");
        property.setProperty("parameter_name_1", "DateScript1.sql");
        property.setProperty("parameter_name_2", "DateScript1.p1");
        property.setProperty("parameter_name_3", "DateScript1.p2");
        property.setProperty("parameter_value_1", "select * from ganttest");
        property.setProperty("parameter_value_2", "30");
        property.setProperty("parameter_value_3", "-1");
        property.setProperty("group_name", "/");
        property.setProperty("category_name", "/");
                
        property.setProperty("pdf_encoding2", "UniKS-UCS2-H");
        property.setProperty("pdf_encoding1", "host");
        property.setProperty("pdf_font2", "HYGoThic-Medium");
        property.setProperty("pdf_font1", "Helvetica");
    }
}
