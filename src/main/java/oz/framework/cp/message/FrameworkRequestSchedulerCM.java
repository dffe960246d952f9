/*
 * Defines the network format of scheduler requests. read consumes the environment, a type int,
 * then a payload that depends on the type. write emits the class name, then the environment, the
 * type and the same payload in the same order. Only SET_USDM, REMOVE_SCHEDULED_RESULT and
 * REMOVE_SCHEDULED_RESULT_LIST carry a payload; any other type has nothing after the type. read
 * also appends a readable summary of the decoded fields to serviceParameter.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestSchedulerCM extends OZCPRequestAbstract implements OZFrameworkConst {
    
    /**
     * The logger is named after FrameworkRequestScheduler, and the subclass logs through it as
     * well.
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestScheduler");
   
	protected String reportName;
	protected String[] reportList;
	protected String groupName;
	protected String categoryName;
	protected int itemType;
	protected oz.dm.Parameter[] params;
 	
	protected boolean isLocalSave;
	/**
	 * Null or empty selects server-side scheduled storage in fetchMessage; any other value is
	 * treated as a file path.
	 */
	protected String userResultFileName;
	
	public FrameworkRequestSchedulerCM() {
		super();
		
		// write sends this name ahead of the environment; it names the subclass that implements
		// fetchMessage, not this class.
		setClassName("oz.framework.cp.message.FrameworkRequestScheduler");
	}
    
	public String getReportName() {
		return reportName;
    }
        
	public void setReportName(String reportName) {
		this.reportName = reportName;
    }
        
	public String[] getReportList() {
		return this.reportList;
	}
        
	public void setReportList(String[] reportList) {
		this.reportList = reportList;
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
        
	public int getItemType() {
		return this.itemType;
	}
        
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
        
	public oz.dm.Parameter[] getParameter() {
		return this.params;
    }
        
	public void setParameter(oz.dm.Parameter[] params) {
		this.params = params;
    }

	public boolean getIsLocalSave() {
		return isLocalSave;
	}

	public void setIsLocalSave(boolean b) {
		isLocalSave = b;
	}
	/**
	 * @return the userResultFileName
	 */
	public String getUserResultFileName() {
		return userResultFileName;
	}
	/**
	 * @param userResultFileName the userResultFileName to set
	 */
	public void setUserResultFileName(String userResultFileName) {
		this.userResultFileName = userResultFileName;
	}
	@Override
	public void read(OZDataInputStream i) throws IOException {
		try {
			env.read(i);
			// The type decides which fields follow, so the case order here must match write field
			// for field.
			setType(i.readInt());
			
			int ii = 0, count = 0;
			
			switch (type) {
				case SET_USDM:
				    isLocalSave = i.readBoolean();
					groupName = i.readString();
					categoryName = i.readString();
					reportName = i.readString();
					
					// A negative parameter count is rejected before the array is allocated, and
					// zero gives an empty array. A count of 2 is followed by name, value, name,
					// value.
					ii = i.readInt();
					if (ii < 0)
						throw new IOException("Negative count of OZ parameter");
						
					params = new oz.dm.Parameter[ii];
					for (count = 0; count < ii; count++) {
						params[count] = new oz.dm.Parameter();
						params[count].name = i.readString();
						params[count].value = i.readString();
					}
					// The result file name comes after the parameter list, matching the order in
					// write.
					userResultFileName = i.readString();
					// The summary for report "r", category "c", group "g", no local save, result
					// "x" and parameter a=1 reads "report name;r,category name;c,group
					// name;g,local save;false,result file name;x,report parameter;[a=1]".
					serviceParameter.append("report name;").append(reportName);
					serviceParameter.append(",category name;").append(categoryName);
					serviceParameter.append(",group name;").append(groupName);
					serviceParameter.append(",local save;").append(isLocalSave);
					serviceParameter.append(",result file name;").append(userResultFileName);
					serviceParameter.append(",report parameter;");
					for (count = 0; count < ii; count++) {
						serviceParameter.append("[" + params[count].name + "=").append(params[count].value + "]");
					}
					break;
				case REMOVE_SCHEDULED_RESULT:
					reportName = i.readString();
					serviceParameter.append("report name;").append(reportName);
					break;
				case REMOVE_SCHEDULED_RESULT_LIST:
					count = i.readInt();
					reportList = new String[count];
					for (ii = 0; ii < count; ii++)
						reportList[ii] = i.readString();
					// Only the count goes into the summary; three names give "report
					// list;String::3".
					serviceParameter.append("report list;String::").append(count);
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;			
		}
	}
	
	@Override
	public void write(OZDataOutputStream o) throws IOException {
		try {
			o.writeString(getClassName());
			
			env.write(o);
			
			o.writeInt(getType());
			
			switch (type) {
				case SET_USDM:
					o.writeBoolean(isLocalSave);
					o.writeString(groupName);
					o.writeString(categoryName);
					o.writeString(reportName);

					// For SET_USDM, params must be non-null here, because its length is written as
					// the count that read expects.
					int count = params.length;
					o.writeInt(count);
					for (int i = 0; i < count; i++) {
						o.writeString(params[i].name);
						o.writeString(params[i].value);
					}
					o.writeString(userResultFileName);				
					break;
				case REMOVE_SCHEDULED_RESULT:
					o.writeString(reportName);
					break;	
				// For this type, reportList must be non-null; its length goes out before the
				// names, as read expects.
				case REMOVE_SCHEDULED_RESULT_LIST:
					o.writeInt(reportList.length);
					for (int i = 0; i < reportList.length; i++)
						o.writeString(reportList[i]);
					break;
			}

			// Flushing pushes the whole message out only after every field has been written.
			o.flush();
	}
	catch (IOException e) {
		cat.error("Error occured in writing Message on network", e);
		throw e;
	}
	}	
}
