package com.mivavex.standin;

/** The stand-in server's endpoints of the paper screens (papers, a timed paper, its result and review). */
public class PaperApi {
	private final Store store;

	public PaperApi(Store store) {
		this.store = store;
	}
}
