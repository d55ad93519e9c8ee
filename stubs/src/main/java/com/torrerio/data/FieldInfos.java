/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class FieldInfos {
	private final List<FieldInfo> fields = new ArrayList<FieldInfo>();

	/** The field of that name, or null when the dataset has none. */
	public FieldInfo get(String name) {
		for (FieldInfo field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public void add(FieldInfo fieldInfo) {
		fields.add(fieldInfo);
	}
}
