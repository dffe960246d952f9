/*
 * Carries holiday definitions or holiday groups, keyed by name, with the type int choosing which
 * one. read fills the matching OZMap, creating it if absent, and write sends that map's size
 * followed by each value's own serialized form. Callers must set the type and the matching map
 * before write.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Iterator;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;

public class OZSCHDResponseTaskHoliday extends OZSCHDResponseAbstract implements IMessageConst {
	public OZSCHDResponseTaskHoliday() {
		super();

		setClassName("oz.scheduler.cp.message.OZSCHDResponseTaskHoliday");
	}
	
	private OZMap taskHolidayInfoList;
	private OZMap taskHolidayGroupInfoList;

	public OZMap getTaskHolidayInfoList() {
		return taskHolidayInfoList;
	}

	public void setTaskHolidayInfoList(OZMap taskHolidayInfoList) {
		this.taskHolidayInfoList = taskHolidayInfoList;
	}

	public OZMap getTaskHolidayGroupInfoList() {
		return taskHolidayGroupInfoList;
	}

	public void setTaskHolidayGroupInfoList(OZMap taskHolidayGroupInfoList) {
		this.taskHolidayGroupInfoList = taskHolidayGroupInfoList;
	}

	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void read(OZDataInputStream stream, int _version) throws IOException {
		super.read(stream, _version);

		type = stream.readInt();
		
		switch (type) {
		case GET_TASKHOLIDAY: {
			// An existing map is reused, so reading into an instance that already holds entries
			// merges the new entries into it rather than replacing it.
			if(this.taskHolidayInfoList == null)
				this.taskHolidayInfoList = new OZMap();
			int cnt = stream.readInt();
			// Any exception inside the loop is swallowed, which keeps the entries read so far. A
			// negative cnt skips the loop and adds nothing.
			try {
				for(int i = 0; i < cnt; i++) {
					TaskHolidayInfo temp = new TaskHolidayInfo("");
					temp.read(stream);
					// Entries are keyed by name, so two records with the same name keep only the
					// later one, and the map can end up smaller than cnt.
					this.taskHolidayInfoList.put(temp.getName(), temp);
				}
			} catch (Exception e) {
			}
			break;
		}
		case GET_TASKHOLIDAYGROUP: {
			if(this.taskHolidayGroupInfoList == null)
				this.taskHolidayGroupInfoList = new OZMap();
			int cnt = stream.readInt();
			try {
				for(int i = 0; i < cnt; i++) {
					TaskHolidayGroupInfo temp = new TaskHolidayGroupInfo("");
					temp.read(stream);
					this.taskHolidayGroupInfoList.put(temp.getName(), temp);
				}
			} catch (Exception e) {
			}
			break;
		}
		}
	}

	@Override
	public void write(OZDataOutputStream stream) throws IOException {
		super.write(stream);

		stream.writeInt(type);
		
		switch (type) {
		case GET_TASKHOLIDAY: {
			// The map must be set, or size() throws NullPointerException. Values are written in
			// key-iterator order after the count, matching the count-then-records shape that read
			// expects.
			stream.writeInt(this.taskHolidayInfoList.size());
			Iterator iter = this.taskHolidayInfoList.keys();
			while(iter.hasNext()) {
				String key = (String) iter.next();
				TaskHolidayInfo temp = (TaskHolidayInfo) this.taskHolidayInfoList.get(key);
				temp.write(stream);
			}
			break;
		}
		case GET_TASKHOLIDAYGROUP: {
			stream.writeInt(this.taskHolidayGroupInfoList.size());
			Iterator iter = this.taskHolidayGroupInfoList.keys();
			while(iter.hasNext()) {
				String key = (String) iter.next();
				TaskHolidayGroupInfo temp = (TaskHolidayGroupInfo) this.taskHolidayGroupInfoList.get(key);
				temp.write(stream);
			}
			break;
		}
		}
	}
}
