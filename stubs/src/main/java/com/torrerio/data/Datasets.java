/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class Datasets {
	private final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

	public boolean contains(String name) {
		return datasets.containsKey(name);
	}

	/** The dataset of that name, or null. */
	public Dataset get(String name) {
		return datasets.get(name);
	}

	/** The name when it is free, else the first free name_1, name_2, ... */
	public String getAvailableDatasetName(String name) {
		String available = name;
		for (int i = 1; contains(available); i++) {
			available = name + "_" + i;
		}
		return available;
	}

	/** A new empty dataset, or null when the name is taken. */
	public DatasetVector create(DatasetVectorInfo info) {
		if (contains(info.name)) {
			return null;
		}
		DatasetVector dataset = new DatasetVector(info.type);
		datasets.put(info.name, dataset);
		return dataset;
	}
}
