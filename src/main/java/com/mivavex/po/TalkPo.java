/*
 * Holds one question (ask) or one answer in the question-and-answer lists, all fields as strings.
 * The two constructors fill different subsets, and every other field stays null until its setter
 * is called. AskAdapter reads the stem, asker, time, content or audio, remaining time or own
 * answer, and answer count. It also passes queId, queType, tName and id on to the reply screen.
 */
package com.mivavex.po;

/** 提问或回答 */
public class TalkPo {
	private String id;
	private String userId;
	private String nikeName;
	private String smartTime;
	private String content;
	/**
	 * Treated as a file name relative to the SD directory for the local cache, and also passed
	 * as-is to the download.
	 */
	private String audioUrl;
	/**
	 * Shown with a trailing seconds mark, e.g. "12" as 12".
	 */
	private String audioTime;
	private String surplusTime;
	/**
	 * The number of answers, shown followed by 条回答.
	 */
	private String size;
	private String createTime;
	private String bonus;
	private String queId;
	private String queType;
	private String tName;
	private String queSub;
	private String closeTime;
	/**
	 * HTML of the current user's answer; an empty value makes the ask list show the closing
	 * countdown instead.
	 */
	private String myanswer;

	/**
	 * For callers that fill the object field by field through setters.
	 */
	public TalkPo() {
	}

	/** 提问 */
	public TalkPo(String id, String nikeName, String smartTime, String content,
			String audioUrl, String audioTime, String surplusTime, String size) {
		// The ask constructor leaves userId, createTime, bonus, myanswer and every question field
		// such as queSub null; they must be set before the row is bound.
		this.id = id;
		this.nikeName = nikeName;
		this.smartTime = smartTime;
		this.content = content;
		this.audioUrl = audioUrl;
		this.audioTime = audioTime;
		this.surplusTime = surplusTime;
		this.size = size;
	}

	/** 回答 */
	public TalkPo(String id, String userId, String nikeName, String content,
			String audioUrl, String audioTime, String createTime, String bonus,
			String myanswer) {
		// The answer constructor leaves smartTime, surplusTime, size and the question fields null.
		this.id = id;
		this.userId = userId;
		this.nikeName = nikeName;
		this.content = content;
		this.audioUrl = audioUrl;
		this.audioTime = audioTime;
		this.createTime = createTime;
		this.bonus = bonus;
		this.myanswer = myanswer;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNikeName() {
		return nikeName;
	}

	public void setNikeName(String nikeName) {
		this.nikeName = nikeName;
	}

	public String getSmartTime() {
		return smartTime;
	}

	public void setSmartTime(String smartTime) {
		this.smartTime = smartTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getAudioTime() {
		return audioTime;
	}

	public void setAudioTime(String audioTime) {
		this.audioTime = audioTime;
	}

	public String getSurplusTime() {
		return surplusTime;
	}

	public void setSurplusTime(String surplusTime) {
		this.surplusTime = surplusTime;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getBonus() {
		return bonus;
	}

	public void setBonus(String bonus) {
		this.bonus = bonus;
	}

	public String getQueId() {
		return queId;
	}

	public void setQueId(String queId) {
		this.queId = queId;
	}

	public String getQueType() {
		return queType;
	}

	public void setQueType(String queType) {
		this.queType = queType;
	}

	public String gettName() {
		return tName;
	}

	public void settName(String tName) {
		this.tName = tName;
	}

	public String getQueSub() {
		return queSub;
	}

	public void setQueSub(String queSub) {
		this.queSub = queSub;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getMyanswer() {
		return myanswer;
	}

	public void setMyanswer(String myanswer) {
		this.myanswer = myanswer;
	}
}
