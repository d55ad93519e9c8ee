/*
 * Stand-in for the data engine that the library runs on, which cannot be had here:
 * datasets kept in memory, only the members that the library and its example call.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetVector extends Dataset {
	/** One stored record: its SmID, its point and its field values. */
	static class Record {
		int smId;
		final GeoPoint point;
		final Map<String, Object> values = new HashMap<String, Object>();

		Record(GeoPoint point) {
			this.point = point;
		}
	}

	private final FieldInfos fieldInfos = new FieldInfos();
	private final List<Record> records = new ArrayList<Record>();
	private int lastSmId = 0;

	DatasetVector(DatasetType type) {
		super(type);
	}

	public void setPrjCoordSys(PrjCoordSys prjCoordSys) {
		this.prjCoordSys = prjCoordSys;
	}

	public FieldInfos getFieldInfos() {
		return fieldInfos;
	}

	/** All records, or none when isEmpty, ready for addNew. */
	public Recordset getRecordset(boolean isEmpty, CursorType cursorType) {
		return new Recordset(this, isEmpty ? new ArrayList<Record>()
				: new ArrayList<Record>(records));
	}

	/** The records whose point lies in bounds, edges included. */
	public Recordset query(Rectangle2D bounds, CursorType cursorType) {
		List<Record> found = new ArrayList<Record>();
		for (Record record : records) {
			if (bounds.contains(record.point)) {
				found.add(record);
			}
		}
		return new Recordset(this, found);
	}

	/** The records with these SmIDs. */
	public Recordset query(int[] ids, CursorType cursorType) {
		List<Record> found = new ArrayList<Record>();
		for (Record record : records) {
			for (int id : ids) {
				if (record.smId == id) {
					found.add(record);
				}
			}
		}
		return new Recordset(this, found);
	}

	void store(Record record) {
		record.smId = ++lastSmId;
		records.add(record);
	}

	boolean remove(Record record) {
		return records.remove(record);
	}
}
