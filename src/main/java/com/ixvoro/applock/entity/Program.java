package com.ixvoro.applock.entity;

/**
 * 一个应用在 app_table 中的一行
 */
public class Program {
	/** 新程序为 null，插入时由数据库自增 */
	private Integer id;
	private String name;
	private String processName;
	private int appType;
	/** 1：上锁 2：未上锁 3：隐藏 */
	private int status;
	private byte[] icon;
	/** 在列表中被点过，保存时才写回数据库 */
	private boolean changedStatus;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte[] getIcon() {
		return icon;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show through getIcon.
	 */
	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public boolean isChangedStatus() {
		return changedStatus;
	}

	public void setChangedStatus(boolean changedStatus) {
		this.changedStatus = changedStatus;
	}
}
