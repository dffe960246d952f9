/*
 * Carries task-definition and task-group requests between client and scheduler server. write sends
 * the base header, an int operation type and a ServerInfo for every type, then a type-specific
 * payload, and read consumes the same order, so the two switches must match case for case. On the
 * server, fetchMessage checks the license, builds an OZSCHDResponseTaskInfo with the request's
 * version and type, and dispatches to ClientManager, TaskInfoManager, the framework scheduler API,
 * FileUtils or OzsFile, filling the response before writing it out.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.FileUtils;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.TaskInfoManager;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.task.OzsFile;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestTaskInfo extends OZSCHDRequestAbstract implements IMessageConst{
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestTaskInfo");
	
	public OZSCHDRequestTaskInfo() {

		setClassName("oz.scheduler.cp.message.OZSCHDRequestTaskInfo");
	}
	
	/**
	 * Target server description; unlike the other fields it is read and written for every type,
	 * and most handlers pass it straight to the manager call.
	 */
	protected ServerInfo info;
	public ServerInfo getServerInfo() { return this.info; }
	public void setServerInfo(ServerInfo info) { this.info = info; }
	
	protected String taskId = "";
	protected int type;
	/**
	 * Task properties for SET_TASKINFO; fetchMessage also reads launch_type from it in the
	 * immediately-license check for type 23.
	 */
	protected SortProperties prop;
	/**
	 * Second property map sent with SET_TASKINFO; its global.processorid entry, when present,
	 * prefixes the function-type log line in fetchMessage.
	 */
	protected SortProperties exportMap;
	protected String itemName;
	protected String groupName;
	protected String categoryName;
	protected String oldFilePath;
	protected String newFilePath;
	protected String taskGroupName;
	protected String old_GroupName;
	protected String new_GroupName;
	/**
	 * Task IDs moved or copied by TASKGROUP_MODIFY_TASKID and TASKGROUP_COPY_TASKID; serialized as
	 * a count, the IDs, then target_GroupName.
	 */
	protected String[] taskIDList;
	/**
	 * Destination group for TASKGROUP_ADD and the task-ID move and copy operations; it has a
	 * setter but no getter.
	 */
	protected String target_GroupName;
	
	public String getTaskId() {
		return this.taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public int getType() {
		return this.type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public SortProperties getProperty(){
		return this.prop;
	}
	public void setProperty(SortProperties prop){
		this.prop = prop;
	}	
	public SortProperties getExportProperty(){
		return this.exportMap;
	}
	public void setExportProperty(SortProperties ep){
		this.exportMap = ep;
	}
	public String getItemName() {
		return this.itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getGroupName() {
		return this.groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getCategoryName() {
		return this.categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getOldFilePath() {
		return this.oldFilePath;
	}
	public void setOldFilePath(String oldFilePath) {
		this.oldFilePath = oldFilePath;
	}
	public String getNewFilePath() {
		return this.newFilePath;
	}
	public void setNewFilePath(String newFilePath) {
		this.newFilePath = newFilePath;
	}
	public String getTaskGroupName() {
		return taskGroupName;
	}
	public void setTaskGroupName(String taskGroupName) {
		this.taskGroupName = taskGroupName;
	}
	public String getOldTaskGroupName() {
		return old_GroupName;
	}
	public void setOldTaskGroupName(String old_GroupName) {
		this.old_GroupName = old_GroupName;
	}
	public String getNewTaskGroupName() {
		return new_GroupName;
	}
	public void setNewTaskGroupName(String new_GroupName) {
		this.new_GroupName = new_GroupName;
	}	
	public String[] getTaskIDList() {
		return taskIDList;
	}
	public void setTaskIDList(String[] taskIDList) {
		this.taskIDList = taskIDList;
	}
	public void setTargetGroupName(String target_GroupName) {
		this.target_GroupName = target_GroupName;
	}
	
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			super.read(in);
			this.type = in.readInt();
			// ServerInfo follows the type for every operation, even those with no further payload
			// such as GET_TASKINFOLIST, so it is always built fresh here.
			this.info = new ServerInfo();
			this.info.read(in);
	
			int i;
			switch(this.type) {
			case REMOVE_TASKINFO:
				this.taskId = in.readString();
				break;
			case SET_TASKINFO:
				// prop must be read before exportMap to match the two writeProperties calls in
				// write.
				this.prop = readProperties(in);
				this.exportMap = readProperties(in);
				break;
				
			case GET_ODI_LIST:
				this.itemName = in.readString();
				this.categoryName = in.readString();
				this.groupName = in.readString();
				break;
			case OLDOZSLIST:
				this.oldFilePath = in.readString();
				break;
			case OZSCONV:
				this.oldFilePath = in.readString();
				this.newFilePath = in.readString();
				break;			
				
			case GET_TASKWAITTIME : 
				this.taskId = in.readString();
				break;
			
			// The target group name precedes the new group's name; write sends them in the same
			// order.
			case TASKGROUP_ADD :
			    this.target_GroupName = in.readString();
			    this.taskGroupName = in.readString();
			    break;
			    
			case TASKGROUP_MODIFY :
				this.old_GroupName = in.readString();
			    this.new_GroupName = in.readString();
				break;
				
			case TASKGROUP_MODIFY_TASKID :
				// size comes from the stream; 0 gives an empty list, and the target group name is
				// read after the IDs either way.
				int size = in.readInt();
				this.taskIDList = new String[size];
				for ( i = 0; i < this.taskIDList.length; i++ )
					this.taskIDList[i] = in.readString();
				this.target_GroupName = in.readString();
				break; 

			case TASKGROUP_DELETE :
				this.taskGroupName = in.readString();
				break;

			case TASKGROUP_INFO :
				this.taskGroupName = in.readString();
				break;
			
			case TASKGROUP_IN_GROUP :
			    this.taskGroupName = in.readString();
			    break;
			    
			case TASK_ITEM_IN_GROUP :
			    this.taskGroupName = in.readString();
			    break;
	
			case TASKGROUP_COPY :
				this.old_GroupName = in.readString();
				this.new_GroupName = in.readString();
				break;
			
			case TASKGROUP_COPY_TASKID :
				size =in.readInt();
				this.taskIDList = new String[size];
				for ( i = 0; i < this.taskIDList.length; i++ )
					this.taskIDList[i] = in.readString();
				this.target_GroupName = in.readString();
				break;
			}
			
		} catch (IOException e) {
	    	logger.error("Error occured during reading Message via network", e);
			throw e; 
		}
	}
	
	
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		super.write(out);
	
		out.writeInt(this.type);
		// info must be set before write for every type, since it is written unconditionally.
		this.info.write(out);
		
		switch(this.type) {
    	    case REMOVE_TASKINFO:
    	        out.writeString(this.taskId);
    	        break;
    	    case SET_TASKINFO:
    	        writeProperties(out, this.prop);
    	        writeProperties(out, this.exportMap);
    	        break;
    	    case GET_ODI_LIST:
    	        out.writeString(this.itemName);
    	        out.writeString(this.categoryName);
    	        out.writeString(this.groupName);
    	        break;
    	    case OLDOZSLIST:
    	        out.writeString(this.oldFilePath);
    	        break;			
    	    case OZSCONV:
    	        out.writeString(this.oldFilePath);
    	        out.writeString(this.newFilePath);
    	        break;
    	    case GET_TASKWAITTIME:
    	        out.writeString(this.taskId);
    	        break;
    	    case TASKGROUP_ADD :
    	        out.writeString(this.target_GroupName);
    	        out.writeString(this.taskGroupName);
    	        break;
    	    case TASKGROUP_MODIFY :
    	        out.writeString(this.old_GroupName);
    	        out.writeString(this.new_GroupName);
    	        break;
    	    case TASKGROUP_MODIFY_TASKID :
    	        out.writeInt(this.taskIDList.length);
    	        for ( int i = 0; i < this.taskIDList.length; i++ )
    	            out.writeString(this.taskIDList[i]);
    	        out.writeString(this.target_GroupName);
    	        break; 
    	    case TASKGROUP_DELETE :
    	        out.writeString(this.taskGroupName);
    	        break;
    	    case TASKGROUP_INFO :
    	        out.writeString(this.taskGroupName);
    	        break;
    	    case TASKGROUP_IN_GROUP :
    	        out.writeString(this.taskGroupName);
    	        break;
    	    case TASK_ITEM_IN_GROUP :
    	        out.writeString(this.taskGroupName);
    	        break;
    	    case TASKGROUP_COPY :
    	        out.writeString(this.old_GroupName);
    	        out.writeString(this.new_GroupName);
    	        break;
    	    case TASKGROUP_COPY_TASKID :
    	        out.writeInt(this.taskIDList.length);
    	        for ( int i = 0; i < this.taskIDList.length; i++ )
    	            out.writeString(this.taskIDList[i]);
    	        out.writeString(this.target_GroupName);
    	        break;
    	}
	}

	@Override
	public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
		try {
			if (OZScheduler.isSVGSERVICE())
				throw new SchedulerException(270006001, "Scheduler server license does not exist.");
			
			logger.debug("Reading Message is successfully completed");
			OZSCHDResponseTaskInfo res = new OZSCHDResponseTaskInfo();
			res.setVersion(getVersion());
			res.setType(getType());
			
			String logHeader = "";
			// The prefix comes only from exportMap, which read fills only for SET_TASKINFO; a
			// processor id P1 gives "[P1] ", while an empty or missing one leaves no prefix.
			if(exportMap != null && exportMap.get("global.processorid") != null){
				logHeader = (String)exportMap.get("global.processorid");
				if(!StringUtil2.isNullOrEmpty(logHeader)){
					logHeader = "[" + logHeader + "] ";
				}
			}
			// Under the immediately-only license, type 23 passes only when prop's launch_type
			// equals immediately ignoring case, types 52 and 53 are always refused, and all other
			// types go on.
			if (OZScheduler.getImmediately()) {
				switch (this.type) {
				case 23:
					if (!prop.getProperty("launch_type").equalsIgnoreCase("immediately")) {
						logger.error("Requested service is not supported in this license");
						throw new SchedulerException(270006002, "Requested service is not supported in this license");
					}
					break;
				case 52:
				case 53:
					logger.error("Requested service is not supported in this license");
					throw new SchedulerException(270006002, "Requested service is not supported in this license");
				}
			}
			
			logger.debug(logHeader + "Function Type [" + getTypeName(getType()) + "]");
			
        	ClientManager cm = ClientManager.getInstance();
            TaskInfoManager tasManager = TaskInfoManager.getInstance();
            
			// Types without a case here fall through and still receive a response carrying only
			// version and type.
			switch(this.type) {
				case GET_TASKINFOLIST:
					res.setTaskList(cm.getTaskInfoList(this.info));
					break;
				case REMOVE_TASKINFO:
					cm.removeTaskInfo(this.info,this.taskId);
					break;
				case SET_TASKINFO:
					res.setTaskId(cm.setTaskInfo(info,this.prop,this.exportMap));
					break;
				case GET_ODI_LIST:
                    OZFrameworkSchedulerAPI api = null;
                    // Daemon servers are reached by IP and port, others by URL; both use the
                    // ServerInfo's ID and password.
                    if(info.getIsDaemon()){
                        api = new OZFrameworkSchedulerAPI(info.getIP(), info.getPortNo(), info.getID(), info.getPWD(), false);
                    }else{
                        api = new OZFrameworkSchedulerAPI(info.getURL(), info.getID(), info.getPWD(), false);
                    }
					res.setODIList(api.getODIList(itemName, categoryName));
					break;
				case OLDOZSLIST:
					res.setOldOZSList(FileUtils.listOzsFiles(this.oldFilePath));
					break;
				case OZSCONV:
					OzsFile.convert(this.oldFilePath, this.newFilePath);
					break;				
					
				case GET_TASKWAITTIME :
			    	long duration = TaskInfoManager.getRunDuration(taskId);
			    	// milliseconds to seconds
			    	int second = (int)duration/1000;
					res.setTaskWaitTime(second);
					break;
				case GET_TASK_WAIT_COUNT :
					// The waiting count sums two queues: 3 tasks in the scheduler queue plus 2 in
					// the periodic check thread's waiter gives 5.
					int count = OZScheduler.queue.taskCount() + PeriodicCheckThread.waiter.queueLength();
					res.setTaskWaitCount(count);
					break;
					
					
				case TASKGROUP_ADD :
				    tasManager.createGroup(this.info, this.target_GroupName, this.taskGroupName);
			        break;
					
				// TASKGROUP_MODIFY is served by moveGroup and, further down, TASKGROUP_COPY by
				// renameGroup, both taking the old then the new group name.
				case TASKGROUP_MODIFY :
					tasManager.moveGroup(this.info, this.old_GroupName, this.new_GroupName);
				    break;
				case TASKGROUP_MODIFY_TASKID :
				    res.setTaskIDList(tasManager.moveTasks(this.info, this.target_GroupName, this.taskIDList));
					break;
				case TASKGROUP_DELETE :
				    tasManager.removeGroup(this.info, this.taskGroupName);
				    break;
					
				case TASKGROUP_INFO :
				    res.setTaskGroupInfo(tasManager.getGroupInfo(this.info, this.taskGroupName));
				    break;
				case TASKGROUP_IN_GROUP :
				    res.setTaskGroupInfoList(tasManager.listGroups(this.info, this.taskGroupName, false));
				    break;
				case TASK_ITEM_IN_GROUP :
				    res.setTaskList(tasManager.listTasks(this.info, this.taskGroupName));
				    break;
				    
				case TASKGROUP_COPY :
				    tasManager.renameGroup(this.info, this.old_GroupName, this.new_GroupName);
				    break;
				case TASKGROUP_COPY_TASKID :
				    res.setTaskIDList(tasManager.copyTasks(this.info, this.target_GroupName, this.taskIDList));
					break;
			}
	        
			res.write(out);
			out.flush();
		} catch (SchedulerException e) {
			logger.error("Exception occured during fetching", e);
			throw e;
		} catch (IOException e) {
			logger.error("Exception occured during fetching", e);
			throw new SchedulerException(e.getMessage());
		} catch (OZCPException e) {
			logger.error("Exception occured during fetching", e);
			throw new SchedulerException( 20701000, e.getMessage());
		}
	}
	
}
