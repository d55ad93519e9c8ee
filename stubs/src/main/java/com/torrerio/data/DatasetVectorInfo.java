/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

public class DatasetVectorInfo {
	DatasetType type;
	String name;

	public void setType(DatasetType type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}
}
