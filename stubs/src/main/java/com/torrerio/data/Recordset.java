/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

/** A cursor over some of a dataset's records, on the first one when made. */
public class Recordset {
	private final DatasetVector dataset;
	private List<DatasetVector.Record> records;
	private int position = 0;
	private DatasetVector.Record newRecord = null;

	Recordset(DatasetVector dataset, List<DatasetVector.Record> records) {
		this.dataset = dataset;
		this.records = records;
	}

	public boolean moveFirst() {
		position = 0;
		return !isEOF();
	}

	public boolean moveNext() {
		if (!isEOF()) {
			position++;
		}
		return !isEOF();
	}

	public boolean isEOF() {
		return position >= records.size();
	}

	public int getRecordCount() {
		return records.size();
	}

	/** The current record's value, or null past the end or for an unset field. */
	public Object getFieldValue(String name) {
		return isEOF() ? null : records.get(position).values.get(name);
	}

	public String getString(String name) {
		Object value = getFieldValue(name);
		return value == null ? "" : value.toString();
	}

	/** Starts a new record at point; setFieldValue fills it and update stores it. */
	public boolean addNew(GeoPoint point) {
		newRecord = new DatasetVector.Record(point);
		return true;
	}

	/** Sets a field of the record being added; false for a field the dataset lacks. */
	public boolean setFieldValue(String name, Object value) {
		if (newRecord == null || dataset.getFieldInfos().get(name) == null) {
			return false;
		}
		newRecord.values.put(name, value);
		return true;
	}

	/** Stores the record being added under the next SmID and moves onto it. */
	public boolean update() {
		if (newRecord == null) {
			return false;
		}
		dataset.store(newRecord);
		records.add(newRecord);
		position = records.size() - 1;
		newRecord = null;
		return true;
	}

	/** Removes the current record from the dataset. */
	public boolean delete() {
		if (isEOF()) {
			return false;
		}
		return dataset.remove(records.remove(position));
	}

	/** Removes all of this recordset's records from the dataset. */
	public boolean deleteAll() {
		boolean deleted = true;
		for (DatasetVector.Record record : records) {
			deleted &= dataset.remove(record);
		}
		records.clear();
		return deleted;
	}

	public void dispose() {
		records = new ArrayList<DatasetVector.Record>();
		newRecord = null;
	}
}
