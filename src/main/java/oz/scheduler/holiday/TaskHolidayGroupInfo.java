/*
 * Holds one holiday group: a name plus an ordered list of holiday names, which the add methods
 * keep free of duplicates. The checker resolves these names against its holidays, and read and
 * write carry the group through the scheduler's data streams in the same field order.
 */
package oz.scheduler.holiday;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.SchedulerException;

/**
 * 작업제어 휴일그룹 정보
 */
public class TaskHolidayGroupInfo {
	
	private String name = null;
	private List references = null;
	
	public TaskHolidayGroupInfo(String name) throws SchedulerException {
		
		// ';' is refused because the checker splits a job's holiday list on ';', so a name
		// containing it could never be matched.
		if (name == null || name.indexOf(";") != -1) {
			throw new SchedulerException("name must not be null and consist ';' character");
		}
		
		this.name = name;
		this.references = new ArrayList();
		
	}
	
	public String getName() {
		
		return this.name;
		
	}
	
	public void addReference(String name) {
		
		if (!references.contains(name)) {
			references.add(name);
		}
		
	}
	
	public void removeReference(String name) {
		
		references.remove(name);
		
	}
	
	public String[] getReferences() {
		
		// Returns a new array on each call, so callers can change or walk it without touching the
		// group's own list.
		return (String[]) references.toArray(new String[0]);
		
	}
	
	public void removeAllRef(){
		
		if (this.references != null) {
			this.references.clear();
		}
		
		this.references = new ArrayList();
		
	}
	
	public void addReference(String[] list){
		
		for (int i = 0; i < list.length; i++) {
			
			if (!this.references.contains(list[i])){
				this.references.add(list[i]);
			}
			
		}
		
	}
	
	public void removeReference(String[] list){
		
		for (int i = 0; i < list.length; i++) {
			this.references.remove(list[i]);
		}
		
	}
	
	public void read(OZDataInputStream din) throws IOException {
		
		// Reading skips the constructor's name check. Duplicate names in the stream are dropped by
		// addReference, so the list can end up shorter than the stored count.
		this.name = din.readString();
		this.references = new ArrayList();
		
		int size = 0;
		size = din.readInt();
		
		for (int i = 0; i < size; i++) {
			this.addReference(din.readString());
		}
		
	}
	
	public void write(OZDataOutputStream dout) throws IOException {
		
		// The layout read expects is the name, then the reference count, then each name in list
		// order.
		dout.writeString(this.name);
		dout.writeInt(this.references.size());
		
		String[] list = this.getReferences();
		
		for (int i = 0; i < this.references.size(); i++) {
			dout.writeString(list[i]);
		}
		
	}
	
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("[Name=" + this.name + "]");
		
		buf.append("[refSize=" + this.references.size() + "]");
		
		buf.append("[");
		
		String[] list = this.getReferences();
		
		if (this.references.size() > 0) {
			buf.append(list[0]);
			for (int i = 1; i < this.references.size(); i++) {
				buf.append("," + list[i]);
			}
		}
		
		buf.append("]");
		
		return buf.toString();
		
	}
	
}
