// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

import java.util.UUID;

public class BatchInfo {
	private final String name;
	private String id = UUID.randomUUID().toString();

	public BatchInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
