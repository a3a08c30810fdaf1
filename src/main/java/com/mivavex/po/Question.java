/*
 * Holds one exam question as strings: the stem, the type, up to five options, the explanation (jx)
 * and zsd.
 */
package com.mivavex.po;

/** 试题 */
public class Question {
	private String sub;
	/**
	 * Kept as a string; when SearcherActivity renders search results, type "3" is drawn as a
	 * true/false question with no options.
	 */
	private String type;
	/**
	 * The five option slots are labeled A to E by slot number when rendered; an empty slot is
	 * skipped.
	 */
	private String opt1;
	private String opt2;
	private String opt3;
	private String opt4;
	private String opt5;
	private String jx;
	private String zsd;

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOpt1() {
		return opt1;
	}

	public void setOpt1(String opt1) {
		this.opt1 = opt1;
	}

	public String getOpt2() {
		return opt2;
	}

	public void setOpt2(String opt2) {
		this.opt2 = opt2;
	}

	public String getOpt3() {
		return opt3;
	}

	public void setOpt3(String opt3) {
		this.opt3 = opt3;
	}

	public String getOpt4() {
		return opt4;
	}

	public void setOpt4(String opt4) {
		this.opt4 = opt4;
	}

	public String getOpt5() {
		return opt5;
	}

	public void setOpt5(String opt5) {
		this.opt5 = opt5;
	}

	public String getJx() {
		return jx;
	}

	public void setJx(String jx) {
		this.jx = jx;
	}

	public String getZsd() {
		return zsd;
	}

	public void setZsd(String zsd) {
		this.zsd = zsd;
	}
}
