/*
 * Carries scheduler task replies whose payload is chosen by the type int. Depending on the type,
 * it holds a task id, task lists, ODI entries, old OZS names, task ids with a target group for a
 * move or copy, group info, a wait time or a wait count. Arrays travel as a count followed by
 * items, and the private read helpers reject negative counts. Task records are encoded with this
 * message's getVersion() in both directions, so the peers must agree on it.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.OdiEntry;
import oz.scheduler.ScheduledTask;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.group.GroupInfo;
import oz.scheduler.group.GroupInfoList;

public class OZSCHDResponseTaskInfo extends OZSCHDResponseAbstract implements
		IMessageConst {
	public OZSCHDResponseTaskInfo() {
		super();

		setClassName("oz.scheduler.cp.message.OZSCHDResponseTaskInfo");
	}

	private String taskId = "";

	public void setTaskId(String id) {
		taskId = id;
	}
	public String getTaskId() {
		return taskId;
	}

	private ScheduledTask[] taskList;

	public ScheduledTask[] getTaskList() {
		return taskList;
	}

	public void setTaskList(ScheduledTask[] list) {
		this.taskList = list;
	}

	protected OdiEntry[] odiList;

	public OdiEntry[] getODIList() {
		return odiList;
	}

	public void setODIList(OdiEntry[] list) {
		odiList = list;
	}

	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	private String[] oldOZSList;  //renaming ozs 응답
	
	public String[] getOldOZSList() {
		return oldOZSList;
	}
	
	
	public void setOldOZSList(String[] oldOZSList) {
		this.oldOZSList = oldOZSList;
	}
	
	protected String taskGroupName;
	public String getTaskGroupName() {
		return taskGroupName;
	}
	public void setTaskGroupName(String taskGroupName) {
		this.taskGroupName = taskGroupName;
	};
	
	protected String old_GroupName;
	
	public String getOldTaskGroupName(){
		return old_GroupName;
	}
	public void setOldTaskGroupName(String old_GroupName){
		this.old_GroupName = old_GroupName;
	};
	
	protected String new_GroupName;
	public String getNewTaskGroupName(){
		return new_GroupName;
	}
	public void setNewTaskGroupName(String new_GroupName){
		this.new_GroupName = new_GroupName;
	};
	
	protected String[] taskIDList;
	public String[] getTaskIDList() {
		return taskIDList;
	}
	public void setTaskIDList(String[] taskIDList) {
		this.taskIDList = taskIDList;
	};
	/**
	 * Target group for TASKGROUP_MODIFY_TASKID and TASKGROUP_COPY_TASKID, sent after the id list;
	 * in this class it is assigned only by read.
	 */
	protected String target_GroupName ;
	
	private GroupInfo taskGroupInfo;
	private GroupInfoList taskGroupInfoList;
	
	public void setTaskGroupInfo(GroupInfo info){
		taskGroupInfo = info;
	}	
	public void setTaskGroupInfoList(GroupInfoList infoList) {
		taskGroupInfoList = infoList;
	}
	public GroupInfoList getTaskGroupInfoList() {
		return taskGroupInfoList;
	}
	
	private int taskWaitTime = 0;
	
	public void setTaskWaitTime(int taskWaitTime){
		this.taskWaitTime = taskWaitTime;
	}
	
	public int getTaskWaitTime(){
		return taskWaitTime;
	}
	
	private int taskWaitCount = 0;
	
	public void setTaskWaitCount(int taskWaitCount){
		this.taskWaitCount = taskWaitCount;
	}
	
	public int getTaskWaitCount(){
		return taskWaitCount;
	}
	

	@Override
	public void read(OZDataInputStream stream, int _version) throws IOException {
		super.read(stream, _version);

		type = stream.readInt();

		int cnt = 0;
		switch (type) {
		case SET_TASKINFO: {
			taskId = stream.readString();
			break;
		}
		case GET_TASKINFOLIST: {
			taskList = readTaskArray(stream);
			break;
		}
		case GET_ODI_LIST: {
			// Entries go into a list and become an array only after they have all been read, so
			// the array length equals the number actually read.
			cnt = readCount(stream);
			List<OdiEntry> entries = new ArrayList<OdiEntry>();
			for(int i = 0; i < cnt; i++) {
				OdiEntry entry = new OdiEntry();
				entry.readFrom(stream);
				entries.add(entry);
			}
			odiList = entries.toArray(new OdiEntry[entries.size()]);
			break;
		}
		case OLDOZSLIST : {   //renaming ozs 응답
			oldOZSList = readStringArray(stream);
			break;
		}
		// Move and copy share one layout: the id count, the ids, then the target group name.
		case TASKGROUP_MODIFY_TASKID : {
			taskIDList = readStringArray(stream);
			target_GroupName = stream.readString();	
			break;
		}
		case TASKGROUP_INFO : {
			taskGroupInfo = new GroupInfo();
			taskGroupInfo.read(stream);
			break;
		}
		case TASKGROUP_IN_GROUP : {
			taskGroupInfoList = new GroupInfoList();
			taskGroupInfoList.read(stream);
			break;
		}
		case TASK_ITEM_IN_GROUP: {
			taskList = readTaskArray(stream);
			break;
		}
		case TASKGROUP_COPY_TASKID : {
			taskIDList = readStringArray(stream);
			target_GroupName = stream.readString();	
			break;
		}
	    case GET_TASKWAITTIME :{
	    	taskWaitTime = stream.readInt();
	    	break;
	    }
		case GET_TASK_WAIT_COUNT :{
			taskWaitCount = stream.readInt();
			break;
		}
		}
	}

	@Override
	public void write(OZDataOutputStream stream) throws IOException {
		super.write(stream);

		stream.writeInt(type);

		switch (type) {
		case SET_TASKINFO: {
			stream.writeString(taskId);
			break;
		}
		case GET_TASKINFOLIST: {
			stream.writeInt(taskList.length);
			for (int i = 0; i < taskList.length; i++)
				taskList[i].write(stream, this.getVersion());
			break;
		}
		case GET_ODI_LIST: {
			stream.writeInt(odiList.length);
			for(int i = 0; i < odiList.length; i++) {
				odiList[i].writeTo(stream);
			}
			break;
		}
		// Sends the fixed table built by writeOptionTable, not any field of this message.
		case GET_DEFAULT_PARAM : {
			writeOptionTable(stream);
			break;
		}
		case OLDOZSLIST :{  //Renaming OZS 요청
			    stream.writeInt(oldOZSList.length);
				for (int i = 0; i < oldOZSList.length; i++)
					stream.writeString(oldOZSList[i]);
				break;
			
		}
		case TASKGROUP_MODIFY_TASKID : {
			stream.writeInt(taskIDList.length);
			for(int i = 0 ; i < taskIDList.length; i++){
				stream.writeString(taskIDList[i]);
			}
			stream.writeString(target_GroupName);
			
			break;
		}
		case TASKGROUP_INFO : {
			taskGroupInfo.write(stream);
			break;
			
		}
		case TASKGROUP_IN_GROUP : {
			taskGroupInfoList.write(stream);
			break;
		}
		case TASK_ITEM_IN_GROUP: {
			stream.writeInt(taskList.length);
			for (int i = 0; i < taskList.length; i++)
				taskList[i].write(stream, this.getVersion());
			break;
		}
		case TASKGROUP_COPY_TASKID : {
			stream.writeInt(taskIDList.length);
			for(int i = 0 ; i < taskIDList.length; i++){
				stream.writeString(taskIDList[i]);
			}
			stream.writeString(target_GroupName);
			break;
		}
		
		 case GET_TASKWAITTIME :{
			 stream.writeInt(taskWaitTime);
		   	 break;
		 }
		 case GET_TASK_WAIT_COUNT :{
			 stream.writeInt(taskWaitCount);
			 break;
		 }	
		}
	}
	
	/**
	 * Guards every array read in this class. A negative count fails with IOException, so -1 gives
	 * "invalid count: -1", and zero yields an empty result.
	 */
	private static int readCount(OZDataInputStream stream) throws IOException {
		int cnt = stream.readInt();
		if (cnt < 0)
			throw new IOException("invalid count: " + cnt);
		return cnt;
	}

	/**
	 * Reads cnt tasks with this message's version, matching write's taskList[i].write(stream,
	 * getVersion()). The list grows only as tasks are actually read instead of being sized from
	 * cnt up front.
	 */
	private ScheduledTask[] readTaskArray(OZDataInputStream stream) throws IOException {
		int cnt = readCount(stream);
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
		for (int i = 0; i < cnt; i++) {
			ScheduledTask task = new ScheduledTask();
			task.read(stream, this.getVersion());
			tasks.add(task);
		}
		return tasks.toArray(new ScheduledTask[tasks.size()]);
	}

	private static String[] readStringArray(OZDataInputStream stream) throws IOException {
		int cnt = readCount(stream);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < cnt; i++) {
			values.add(stream.readString());
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * 옵션 이름과 선택 가능한 값의 표를 스트림에 기록한다.
	 */
	
	private void writeOptionTable(OZDataOutputStream stream) throws IOException {
		// Each row is an option name followed by its allowed values, so the rows differ in length.
		// write sends the row count 3, then each row's length and strings: 3, fetch_mode, batch,
		// concurrent; 4, client_dm_type, memory, normal, file; 3, server_dm_type, memory, file.
		String[][] optionTable = new String[][] {
				{"fetch_mode",		"batch",	"concurrent"},
				{"client_dm_type",	"memory",	"normal",	"file"},
				{"server_dm_type",	"memory",	"file"},
		};
		stream.writeInt(optionTable.length);
		for(int i = 0; i < optionTable.length; i++) {
			stream.writeInt(optionTable[i].length);
			for(int j = 0; j < optionTable[i].length; j++) {
				stream.writeString(optionTable[i][j]);
			}
		}
	}
}
