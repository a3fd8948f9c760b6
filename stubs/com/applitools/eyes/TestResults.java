// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

import java.util.Map;

/**
 * A finished session, as the server reported it when it was closed.
 */
public class TestResults {
	private final Map<String, Object> results;

	public TestResults(Map<String, Object> results) {
		this.results = results;
	}

	public String getId() {
		return String.valueOf(results.get("id"));
	}

	/**
	 * The session's address on the server.
	 */
	public String getUrl() {
		return String.valueOf(results.get("url"));
	}

	public int getSteps() {
		return ((Number) results.get("steps")).intValue();
	}
}
