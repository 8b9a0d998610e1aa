package com.sap.conn.jco.rt;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts the values of records to the wire form of the RFC engine and back: a flat text or
 * number field to a String, an INT to an Integer, BYTE and XSTRING to byte[], a structure to a
 * map of its fields, a table to a list of row maps. The wire form is the same for every partner.
 */
public class Converter
{
	public Converter(RfcIoOpenCntl cntl)
	{
	}

	Object toWire(AbstractRecord record, int index)
	{
		switch (record.metaData.type[index]) {
		case AbstractMetaData.TYPE_STRUCTURE:
			return toWire(record.getStructure(index));
		case AbstractMetaData.TYPE_TABLE:
			return toWire(record.getTable(index));
		default:
			return record.getValue(index);
		}
	}

	/** @return the fields of a structure, or the rows of a table */
	public Object toWire(AbstractRecord record)
	{
		if (record instanceof DefaultTable) {
			DefaultTable table = (DefaultTable)record;
			List<Object> rows = new ArrayList<Object>(table.getNumRows());
			int current = table.row;
			for (table.row = 0; table.row < table.getNumRows(); table.row++) {
				rows.add(fields(table));
			}
			table.row = current;
			return rows;
		}
		return fields(record);
	}

	private Map<String, Object> fields(AbstractRecord record)
	{
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (int i = 0; i < record.metaData.numFields; i++) {
			fields.put(record.metaData.name[i], toWire(record, i));
		}
		return fields;
	}

	void fromWire(AbstractRecord record, int index, Object value)
	{
		if (value instanceof Map || value instanceof List) {
			fromWire(record.metaData.type[index] == AbstractMetaData.TYPE_TABLE ? record.getTable(index)
					: record.getStructure(index), value);
		}
		else if (value instanceof Integer) {
			record.setValue(index, ((Integer)value).intValue());
		}
		else if (value instanceof byte[]) {
			record.setValue(index, (byte[])value);
		}
		else {
			record.setValue(index, (String)value);
		}
	}

	/** Sets the fields of a structure, or replaces the rows of a table; unknown fields are left out. */
	@SuppressWarnings("unchecked")
	public void fromWire(AbstractRecord record, Object value)
	{
		if (record instanceof DefaultTable) {
			DefaultTable table = (DefaultTable)record;
			table.numRows = 0;
			for (Object row : (List<Object>)value) {
				table.appendRow();
				setFields(table, (Map<String, Object>)row);
			}
			table.row = 0;
		}
		else {
			setFields(record, (Map<String, Object>)value);
		}
	}

	private void setFields(AbstractRecord record, Map<String, Object> fields)
	{
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			int index = record.metaData.indexOf(field.getKey());
			if (index >= 0) {
				fromWire(record, index, field.getValue());
			}
		}
	}
}
