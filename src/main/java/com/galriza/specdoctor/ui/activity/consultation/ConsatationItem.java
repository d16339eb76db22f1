/*
 * Plain holder for one consultation row: each field has a getter and setter and nothing else, with
 * no checks or conversions. Values are kept as strings exactly as set, so age and creation time
 * are not parsed here.
 */
package com.galriza.specdoctor.ui.activity.consultation;

/**
 * One row of the consultation list: the patient and the consultation's id, status and time.
 */
public class ConsatationItem {
	private String avatar;
	private String name;
	private String gender;// 1男，其余为女
	/**
	 * Text, not a number; callers do any parsing.
	 */
	private String age;
	private String reason;
	private boolean hasTang;
	private String createTime;
	/**
	 * Compared by whoever reads it; this class puts no limit on its values.
	 */
	private String status;
	private String consatationId;

	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public boolean isHasTang() {
		return hasTang;
	}
	public void setHasTang(boolean hasTang) {
		this.hasTang = hasTang;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getConsatationId() {
		return consatationId;
	}
	public void setConsatationId(String consatationId) {
		this.consatationId = consatationId;
	}
}
