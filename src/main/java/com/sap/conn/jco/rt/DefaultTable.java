package com.sap.conn.jco.rt;

import java.util.Arrays;

/**
 * A table: rows of a DefaultRecordMetaData. Row i keeps its flat fields in tableDataRows[i] and
 * its other fields in tableOdataRows[i]. Values are set and read in the current row, row.
 */
public class DefaultTable extends AbstractRecord
{
	/** the current row */
	public int row;
	public Object[][] tableOdataRows;

	public DefaultTable(DefaultRecordMetaData metaData)
	{
		super(metaData);
		tableDataRows = new char[4][];
		tableOdataRows = new Object[4][];
	}

	@Override
	public DefaultRecordMetaData getMetaData()
	{
		return (DefaultRecordMetaData)metaData;
	}

	@Override
	protected char[] currentData()
	{
		return tableDataRows[row];
	}

	@Override
	protected Object[] currentOdata()
	{
		return tableOdataRows[row];
	}

	public int getNumRows()
	{
		return numRows;
	}

	/** Appends a row of initial values and makes it the current row. */
	public void appendRow()
	{
		if (numRows == tableDataRows.length) {
			tableDataRows = Arrays.copyOf(tableDataRows, 2 * numRows);
			tableOdataRows = Arrays.copyOf(tableOdataRows, 2 * numRows);
		}
		tableDataRows[numRows] = new char[metaData.dataLength];
		tableOdataRows[numRows] = new Object[metaData.numOdata];
		initialize(tableDataRows[numRows], tableOdataRows[numRows]);
		row = numRows++;
	}

	public void firstRow()
	{
		row = 0;
	}

	/** @return false, staying on the last row, when there is no next row */
	public boolean nextRow()
	{
		if (row + 1 >= numRows) {
			return false;
		}
		row++;
		return true;
	}

	public void setRow(int pos)
	{
		row = pos;
	}

	/** Each row becomes an element item. */
	@Override
	void appendXML(StringBuilder buf)
	{
		int current = row;
		for (row = 0; row < numRows; row++) {
			buf.append("<item>");
			super.appendXML(buf);
			buf.append("</item>");
		}
		row = current;
	}
}
