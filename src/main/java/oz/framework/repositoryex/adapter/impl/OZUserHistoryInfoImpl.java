/*
 * Carries one user-history record (a timestamp, task category, task content, IP and user ID). It
 * is serialized as a single OZAttributeList whose keys match between read and write.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZUserHistoryInfo;
import oz.util.OZAttributeList;

public class OZUserHistoryInfoImpl implements IOZCPable, IOZUserHistoryInfo {

	private long createDate;
	private String taskCategory;
	private String taskContent;
	private String ip;
	private String userid;

	public OZUserHistoryInfoImpl() {}

	/**
	 * Copies all five values from any IOZUserHistoryInfo, so the copy can be written in this
	 * class's format.
	 */
	public OZUserHistoryInfoImpl(IOZUserHistoryInfo info) {
		setCreateDate(info.getCreateDate());
		setTaskCategory(info.getTaskCategory());
		setTaskContent(info.getTaskContent());
		setIp(info.getIp());
		setUserid(info.getUserid());
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getCreateDate() {
		return createDate;
	}

	public String getTaskCategory() {
		return taskCategory;
	}

	public String getTaskContent() {
		return taskContent;
	}

	public String getIp() {
		return ip;
	}

	public String getUserid() {
		return userid;
	}

	public void setTaskCategory(String taskCategory) {
		this.taskCategory = taskCategory;
	}

	public void setTaskContent(String taskContent) {
		this.taskContent = taskContent;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * The keys read here must match those write puts. createDate must be decimal text, or
	 * Long.parseLong throws NumberFormatException after the attribute list has been consumed.
	 */
	public void read(OZDataInputStream in) throws IOException {
		OZAttributeList attList = new OZAttributeList();
		attList.read(in);

		setCreateDate(Long.parseLong(attList.get("createDate")));
		setTaskCategory(attList.get("taskCategory"));
		setTaskContent(attList.get("taskContent"));
		setIp(attList.get("ip"));
		setUserid(attList.get("userid"));
	}

	public void write(OZDataOutputStream out) throws IOException {
		OZAttributeList attList = new OZAttributeList();

		// createDate is stored as the decimal text of the long, for example 1500 becomes "1500".
		attList.put("createDate", getCreateDate() + "");
		attList.put("taskCategory", getTaskCategory());
		attList.put("taskContent", getTaskContent());
		attList.put("ip", getIp());
		attList.put("userid", getUserid());

		attList.write(out);
	}
}
