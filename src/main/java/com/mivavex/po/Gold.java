/*
 * Holds one coin log entry: its time, its amount as text, a description, and whether the entry
 * added coins.
 */
package com.mivavex.po;

/** 外快币记录 */
public class Gold {
	private String time;
	/**
	 * Tells the direction of the change; num holds only the amount.
	 */
	private boolean add;
	private String num;
	private String log;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
}
