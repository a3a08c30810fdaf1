package com.mivavex.standin;

/** The stand-in server's endpoints of the money tab, shares, good-at subjects, buying and exam rooms. */
public class MoneyApi {
	private final Store store;

	public MoneyApi(Store store) {
		this.store = store;
	}
}
