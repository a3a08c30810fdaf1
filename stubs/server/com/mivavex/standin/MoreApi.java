package com.mivavex.standin;

/** The stand-in server's endpoints of the More tab (account, records, messages, profile, feedback, my threads). */
public class MoreApi {
	private final Store store;

	public MoreApi(Store store) {
		this.store = store;
	}
}
