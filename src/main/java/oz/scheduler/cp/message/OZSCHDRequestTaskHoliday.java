/*
 * Carries task-holiday and holiday-group administration requests between client and scheduler
 * server. write sends the base header, an int operation type, then a payload chosen by that type,
 * and read consumes the same fields in the same order, so both switches must stay in step. On the
 * server, fetchMessage checks the license and the task-holiday property, applies the operation to
 * the shared TaskHolidayChecker singleton, and writes an OZSCHDResponseTaskHoliday carrying the
 * same version and type. Types with no case in read and write, such as GET_TASKHOLIDAY,
 * GET_TASKHOLIDAYGROUP and SAVE_TASKHOLIDAY, send only the type.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.holiday.TaskHolidayChecker;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestTaskHoliday extends OZSCHDRequestAbstract implements IMessageConst {
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestTaskHoliday");
    
    public OZSCHDRequestTaskHoliday() {
    	setClassName("oz.scheduler.cp.message.OZSCHDRequestTaskHoliday");
    }
    
    /**
     * Not part of this message's wire format: read and write here leave it untouched, so it only
     * lives in memory.
     */
    private ServerInfo serverInfo;
	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
    
    /**
     * Operation code from IMessageConst; it alone decides which of the fields below are serialized
     * and which checker call fetchMessage makes.
     */
    protected int type;
    public int getType() { return this.type; }
    public void setType(int type) { this.type = type; }
    
    protected TaskHolidayInfo info = null;
    public TaskHolidayInfo getTaskHolidayInfo() { return this.info; }
    public void setTaskHolidayInfo(TaskHolidayInfo info) { this.info = info; }
    
    protected TaskHolidayGroupInfo ginfo = null;
    public TaskHolidayGroupInfo getTaskHolidayGroupInfo() { return this.ginfo; }
    public void setTaskHolidayGroupInfo(TaskHolidayGroupInfo ginfo) { this.ginfo = ginfo; }
    
    /**
     * Name of the existing holiday or group that a MODIFY, DELETE_TASKHOLIDAYGROUP or reference
     * operation targets; for MODIFY it is sent ahead of the new info and passed to the checker
     * separately from it.
     */
    protected String infoName = null;
    public String getInfoName() { return this.infoName; }
    public void setInfoName(String name) { this.infoName = name; }
    
    /**
     * Holiday names removed in one DELETE_TASKHOLIDAY request, sent as a count followed by that
     * many strings.
     */
    protected String[] infoNames = null;
    public String[] getInfoNames() { return this.infoNames; }
    public void setInfoNames(String[] names) { this.infoNames = names; }
    
    /**
     * Reference items added to or removed from the group named by infoName.
     */
    protected String[] refs = null;
    public String[] getRefs() { return this.refs; }
    public void setRefs(String[] refs) { this.refs = refs; }
    
    @Override
    public void read(OZDataInputStream in) throws IOException {
    	try {
            super.read(in);
            int i = 0;
            // The type must come first because it decides how many fields follow; if client and
            // server disagree on a type's layout, every later field is misread.
            this.type = in.readInt();
        	switch(this.type) {
        	    case ADD_TASKHOLIDAY:
                    // The empty name is only a placeholder; info.read then fills the object from
                    // the stream.
                    this.info = new TaskHolidayInfo("");
                    this.info.read(in);
                    setTaskHolidayInfo(this.info);
                    break;
        	    case MODIFY_TASKHOLIDAY:
                    this.infoName = in.readString();
                    this.info = new TaskHolidayInfo("");
                    this.info.read(in);
                    setTaskHolidayInfo(this.info);
                    break;
        	    case DELETE_TASKHOLIDAY:
                    // Count prefix taken from the stream; a count of 0 gives an empty array and no
                    // strings are read.
                    int count = in.readInt();
	                this.infoNames = new String[count];
	                for (i = 0; i < this.infoNames.length; i++) {
	                    this.infoNames[i] = in.readString();
	                }
	                break;
        	    case ADD_TASKHOLIDAYGROUP:
        	        this.ginfo = new TaskHolidayGroupInfo("");
                    this.ginfo.read(in);
                    setTaskHolidayGroupInfo(this.ginfo);
        	        break;
        	    case MODIFY_TASKHOLIDAYGROUP:
        	        this.infoName = in.readString();
        	        this.ginfo = new TaskHolidayGroupInfo("");
                    this.ginfo.read(in);
                    setTaskHolidayGroupInfo(this.ginfo);
                    break;
        	    case DELETE_TASKHOLIDAYGROUP:
        	        this.infoName = in.readString();
                    break;
        	    // Both reference operations share one layout: group name, count, then that many
        	    // reference names.
        	    case SET_TASKHOLIDAYGROUP_REF_ITEM :
        	    case DELETE_TASKHOLIDAYGROUP_REF_ITEM :
        	        this.infoName = in.readString();
                    int cnt = in.readInt();
                    this.refs = new String[cnt];
                    for (i = 0; i < this.refs.length; i++) {
                        this.refs[i] = in.readString();
                    }
                    break;
        	}
        } catch (IOException e) {
            logger.error("Error occured during reading Message via network", e);
            throw e; 
        } catch (SchedulerException e) {
        	logger.error("Error occured during reading Message because Invalid data", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    
    @Override
    public void write(OZDataOutputStream out) throws IOException {
    	super.write(out);
    	
    	// Order mirrors read: base header, type, then payload. info, infoNames, ginfo or refs must
    	// be set for the types that use them, since they are dereferenced without a null check.
    	out.writeInt(this.type);
    	switch(this.type) {
    	    case ADD_TASKHOLIDAY:
                this.info.write(out); 
    	        break;
    	    case MODIFY_TASKHOLIDAY:
    	        out.writeString(this.infoName); 
    	        this.info.write(out);
                break;
    	    case DELETE_TASKHOLIDAY:
    	        out.writeInt(this.infoNames.length);
                for (int i = 0; i < this.infoNames.length; i++) {
                    out.writeString(this.infoNames[i]);
                }
    	        break;
    	    case ADD_TASKHOLIDAYGROUP:
    	        this.ginfo.write(out);
    	        break;
    	    case MODIFY_TASKHOLIDAYGROUP:
    	        out.writeString(this.infoName);
    	        this.ginfo.write(out);
    	        break;
    	    case DELETE_TASKHOLIDAYGROUP:
                out.writeString(this.infoName);
    	        break;
    	    case SET_TASKHOLIDAYGROUP_REF_ITEM :
    	    case DELETE_TASKHOLIDAYGROUP_REF_ITEM :
    	        out.writeString(this.infoName);
                out.writeInt(this.refs.length);
                for (int i = 0; i < this.refs.length; i++) {
                    out.writeString(this.refs[i]);
                }
                break;
    	}
    }

    @Override
    public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
        try {
            // Both license gates throw SchedulerException, which the catch at the end rewraps with
            // code 20703000, so callers see that code rather than 270006001 or 270006002.
            if (OZScheduler.isSVGSERVICE())
                throw new SchedulerException(270006001, "Scheduler server license does not exist.");
            
            if (OZScheduler.getImmediately()) {
				logger.error("Requested service is not supported in this license");
				throw new SchedulerException(270006002, "Requested service is not supported in this license");
			}

            logger.debug("Reading Message is successfully completed");
            OZSCHDResponseTaskHoliday res = new OZSCHDResponseTaskHoliday();
            res.setVersion(getVersion());
            res.setType(getType());
            
            logger.debug("Function Type [" + getTypeName(getType()) + "]");
            // With the task-holiday property off, every type, including the read-only GETs, is
            // refused before the checker is touched.
            if ( !PropertiesManager.isTaskHoliday() ) {
            	throw new SchedulerException(20101010, "TaskHoliday function property is false.");
            }
            TaskHolidayChecker checker = TaskHolidayChecker.getInstance();
            // GET types fill the response lists; the changing types leave the response with only
            // version and type. SAVE_TASKHOLIDAY calls reload on the checker, and unknown types
            // fall to default and still get that bare response.
            switch(this.type) {
                case GET_TASKHOLIDAY:
                    res.setTaskHolidayInfoList(checker.getTaskHolidayInfoList());
                    break;
                case GET_TASKHOLIDAYGROUP:
                    res.setTaskHolidayGroupInfoList(checker.getTaskHolidayGroupInfoList());
                    break;
                case ADD_TASKHOLIDAY:
                    checker.addTaskHolidayInfo(this.info);
                    break;
                case MODIFY_TASKHOLIDAY:
                    checker.updateTaskHolidayInfo(getInfoName(), this.info);
                    break;
                case DELETE_TASKHOLIDAY:
                    checker.removeTaskHolidayInfos(this.infoNames);
                    break;
                case ADD_TASKHOLIDAYGROUP:
                    checker.addTaskHolidayGroupInfo(this.ginfo);
                    break;
                case MODIFY_TASKHOLIDAYGROUP:
                    checker.updateTaskHolidayGroupInfo(getInfoName(), this.ginfo);
                    break;
                case DELETE_TASKHOLIDAYGROUP:
                    checker.removeTaskHolidayGroupInfo(this.infoName);
                    break;
                case SET_TASKHOLIDAYGROUP_REF_ITEM :
                    checker.addReferences(this.infoName, this.refs);
                    break;
                case DELETE_TASKHOLIDAYGROUP_REF_ITEM :
                    checker.removeReferences(this.infoName, this.refs);
                    break;
                case SAVE_TASKHOLIDAY :
                    checker.reload();
                    break;
                default:
                    break;
            }
            // The response is written only after the checker call returns, so any exception above
            // means nothing is sent from here.
            res.write(out);
            out.flush();
        } catch (SchedulerException e) {
        	logger.error("Exception occured during fetching", e);
            throw new SchedulerException(20703000, e.getMessage());
        } catch (IOException e) {
        	logger.error("Exception occured during fetching", e);
            throw new SchedulerException(e.getMessage());
        }
    }   	
}
