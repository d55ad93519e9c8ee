/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

public class PrjCoordSys {
	private PrjCoordSysType type;

	public PrjCoordSysType getType() {
		return type;
	}

	public void setType(PrjCoordSysType type) {
		this.type = type;
	}
}
