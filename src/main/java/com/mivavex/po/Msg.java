/*
 * Holds one message: its id, title, status, time and text, all kept as strings.
 */
package com.mivavex.po;

/** 消息 */
public class Msg {
	private String id;
	private String title;
	/**
	 * MessageService treats a server-side status of "0" as unread for the same kind of message
	 * data.
	 */
	private String status;
	private String time;
	private String msg;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
