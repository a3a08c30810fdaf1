/*
 * Holds one exam room entry with its id, name and four text fields.
 */
package com.mivavex.po;

/** 考场 */
public class Room {
	private String id;
	private String name;
	private String cost;
	/**
	 * In the ranking list, status is shown as the score, stime as minutes used and cost as the
	 * coin award.
	 */
	private String status;
	private String stime;
	private String etime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getEtime() {
		return etime;
	}

	public void setEtime(String etime) {
		this.etime = etime;
	}
}
