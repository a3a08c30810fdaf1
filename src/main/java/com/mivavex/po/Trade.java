/*
 * Holds one purchased subject: its id, name, status, score, and purchase and end times, all as
 * strings.
 */
package com.mivavex.po;

/** 已购科目 */
public class Trade {
	private String tId;
	private String tName;
	private String status;
	private String score;
	private String buyTime;
	/**
	 * Kept as text alongside buyTime; nothing here parses or compares the two.
	 */
	private String endTime;

	public String gettId() {
		return tId;
	}

	public void settId(String tId) {
		this.tId = tId;
	}

	public String gettName() {
		return tName;
	}

	public void settName(String tName) {
		this.tName = tName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getBuyTime() {
		return buyTime;
	}

	public void setBuyTime(String buyTime) {
		this.buyTime = buyTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
