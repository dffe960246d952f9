/*
 * Requests the result history for one task over a date range. The wire layout is the base header,
 * a ServerInfo, then task ID, start date and end date, written and read in that order. On the
 * server, fetchMessage checks the license, asks the ClientManager singleton for the matching
 * results and writes them in an OZSCHDResponseTaskResult with the request's version.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.OZScheduler;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestTaskResult extends OZSCHDRequestAbstract implements IMessageConst{
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestTaskResult");
	
	public OZSCHDRequestTaskResult() {

		setClassName("oz.scheduler.cp.message.OZSCHDRequestTaskResult");
	}
	
	private ServerInfo serverInfo;
	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}	
	
	/**
	 * These fields default to empty strings, so write does not fail on an unset ID or date;
	 * serverInfo has no default and must be set before write.
	 */
	private String taskId = "";
	public String getTaskId() { return this.taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	
	private String startDate = "";
	public String getStartDate() { return this.startDate; }
	public void setStartDate(String startDate) { this.startDate = startDate; }
	
	private String endDate = "";
	public String getEndDate() { return this.endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	
	@Override
	public void read(OZDataInputStream in) throws IOException {
    	try {
            super.read(in);
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(in);
            this.taskId = in.readString();
            this.startDate = in.readString();
            this.endDate = in.readString();
        } catch (IOException e) {
            logger.error("Error occured during reading Message via network", e);
            throw e; 
        }
    }
    
    @Override
    public void write(OZDataOutputStream out) throws IOException {
    	super.write(out);
        this.serverInfo.write(out);
        out.writeString(this.taskId);
        out.writeString(this.startDate);        
        out.writeString(this.endDate);
        
    }
    
	@Override
	public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
		try {
			if (OZScheduler.isSVGSERVICE())
				throw new SchedulerException(270006001, "Scheduler server license does not exist.");
				
	        logger.debug("Reading Message is successfully completed");
	        OZSCHDResponseTaskResult res = new OZSCHDResponseTaskResult();
	        res.setVersion(getVersion());
			logger.debug("Function Type [ TASK_RESULT ]");
			// Dates and task ID are passed as received, with no parsing here; the argument order
			// is server, start, end, task ID.
			res.setResultList(ClientManager.getInstance().getTaskResultList(serverInfo, this.startDate, this.endDate, this.taskId));
	        res.write(out);
	        out.flush();
	    } catch (SchedulerException e) {
	    	logger.error("Exception occured during fetching", e);
	    	throw e;
	    } catch (IOException e) {
	    	logger.error("Exception occured during fetching", e);
	        throw new SchedulerException(20701000, e.getMessage());
	    }
	}
}
