/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

public class Dataset {
	private final DatasetType type;
	PrjCoordSys prjCoordSys = new PrjCoordSys();
	private String description = "";

	Dataset(DatasetType type) {
		this.type = type;
	}

	public DatasetType getType() {
		return type;
	}

	public PrjCoordSys getPrjCoordSys() {
		return prjCoordSys;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
