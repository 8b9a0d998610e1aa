package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.StringUtil;

import java.util.Arrays;

import static com.sap.conn.jco.rt.AbstractMetaData.*;

/**
 * The values of a record laid out as its metadata says: flat fields in the char buffer data,
 * the others in odata. A table keeps one such pair per row in tableDataRows (and the row objects
 * of DefaultTable); numRows counts its rows.
 *
 * Values are set and read by index or by name and converted between the field's type and the
 * Java type: CHAR is padded with blanks or cut to its length and read without trailing blanks,
 * NUM takes digits only and is padded with leading zeros, INT, INT2 and INT1 take and give
 * numbers and their text, BYTE and XSTRING byte arrays (read as text they give hex), STRING text.
 * A name the metadata does not know raises JCoRuntimeException 131, a value that does not convert
 * a ConversionException.
 */
public abstract class AbstractRecord implements JCoRecord
{
	public final AbstractMetaData metaData;
	public char[] data;
	public Object[] odata;
	public int numRows;
	public char[][] tableDataRows;

	protected AbstractRecord(AbstractMetaData metaData)
	{
		this.metaData = metaData;
	}

	/** Gives the record one buffer pair, filled with the initial values. */
	protected final void allocate()
	{
		data = new char[metaData.dataLength];
		odata = new Object[metaData.numOdata];
		initialize(data, odata);
	}

	/**
	 * Initial values: blanks for CHAR, zeros for NUM, binary zero for the numbers and BYTE, empty
	 * STRING and XSTRING, a new structure or empty table.
	 */
	void initialize(char[] buf, Object[] objects)
	{
		for (int i = 0; i < metaData.numFields; i++) {
			int off = metaData.boffset[i];
			switch (metaData.type[i]) {
			case TYPE_CHAR:
				Arrays.fill(buf, off, off + metaData.blength[i], ' ');
				break;
			case TYPE_NUM:
				Arrays.fill(buf, off, off + metaData.blength[i], '0');
				break;
			case TYPE_STRING:
				objects[metaData.oindex[i]] = "";
				break;
			case TYPE_XSTRING:
				objects[metaData.oindex[i]] = new byte[0];
				break;
			case TYPE_STRUCTURE:
				objects[metaData.oindex[i]] = new DefaultStructure(metaData.recordMetaData[i]);
				break;
			case TYPE_TABLE:
				objects[metaData.oindex[i]] = new DefaultTable(metaData.recordMetaData[i]);
				break;
			}
		}
	}

	/** @return the char buffer of the current record; a table gives that of its current row */
	protected char[] currentData()
	{
		return data;
	}

	/** @return the objects of the current record; a table gives those of its current row */
	protected Object[] currentOdata()
	{
		return odata;
	}

	public JCoMetaData getMetaData()
	{
		return metaData;
	}

	public int getFieldCount()
	{
		return metaData.numFields;
	}

	protected int fieldIndex(String fieldName)
	{
		int index = metaData.indexOf(fieldName);
		if (index < 0) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Field " + fieldName + " is not a member of " + metaData.getName());
		}
		return index;
	}

	private ConversionException notConvertible(int index, String what)
	{
		return new ConversionException("Field " + metaData.name[index] + " of type "
				+ metaData.getTypeAsString(index) + " does not convert " + what);
	}

	private ConversionException badValue(int index, Object value, Throwable cause)
	{
		return new ConversionException("Value '" + value + "' does not convert to field "
				+ metaData.name[index] + " of type " + metaData.getTypeAsString(index), cause);
	}

	/** @return the value as the field's Java type: String, Integer, byte[] or the structure or table */
	public Object getValue(int index)
	{
		switch (metaData.type[index]) {
		case TYPE_CHAR:
		case TYPE_NUM:
			return getString(index);
		case TYPE_INT:
		case TYPE_INT2:
		case TYPE_INT1:
			return Integer.valueOf(getInt(index));
		case TYPE_BYTE:
			return getByteArray(index);
		}
		if (metaData.oindex[index] < 0) {
			throw notConvertible(index, "to a Java value");
		}
		return currentOdata()[metaData.oindex[index]];
	}

	public Object getValue(String fieldName)
	{
		return getValue(fieldIndex(fieldName));
	}

	/** @return the CHAR field of the current record without trailing blanks */
	public String decodeCHAR(int index)
	{
		return StringUtil.rightTrim(new String(currentData(), metaData.boffset[index], metaData.blength[index]));
	}

	public String getString(int index)
	{
		switch (metaData.type[index]) {
		case TYPE_CHAR:
			return decodeCHAR(index);
		case TYPE_NUM:
			return new String(currentData(), metaData.boffset[index], metaData.blength[index]);
		case TYPE_INT:
		case TYPE_INT2:
		case TYPE_INT1:
			return Integer.toString(getInt(index));
		case TYPE_BYTE:
		case TYPE_XSTRING:
			return Codecs.Hex.encode(getByteArray(index));
		case TYPE_STRING:
			return (String)currentOdata()[metaData.oindex[index]];
		}
		throw notConvertible(index, "to String");
	}

	public String getString(String fieldName)
	{
		return getString(fieldIndex(fieldName));
	}

	public int getInt(int index)
	{
		char[] buf = currentData();
		int off = metaData.boffset[index];
		switch (metaData.type[index]) {
		case TYPE_INT:
			return (buf[off] << 16) | buf[off + 1];
		case TYPE_INT2:
			return (short)buf[off];
		case TYPE_INT1:
			return buf[off];
		case TYPE_CHAR:
		case TYPE_NUM:
		case TYPE_STRING:
			String text = getString(index);
			try {
				return Integer.parseInt(text.trim());
			}
			catch (NumberFormatException e) {
				throw new ConversionException("Value '" + text + "' of field " + metaData.name[index]
						+ " does not convert to int", e);
			}
		}
		throw notConvertible(index, "to int");
	}

	public int getInt(String fieldName)
	{
		return getInt(fieldIndex(fieldName));
	}

	public byte[] getByteArray(int index)
	{
		switch (metaData.type[index]) {
		case TYPE_BYTE:
			char[] buf = currentData();
			byte[] bytes = new byte[metaData.blength[index]];
			for (int k = 0; k < bytes.length; k++) {
				bytes[k] = (byte)buf[metaData.boffset[index] + k];
			}
			return bytes;
		case TYPE_XSTRING:
			return (byte[])currentOdata()[metaData.oindex[index]];
		}
		throw notConvertible(index, "to byte[]");
	}

	public byte[] getByteArray(String fieldName)
	{
		return getByteArray(fieldIndex(fieldName));
	}

	public DefaultStructure getStructure(int index)
	{
		if (metaData.type[index] != TYPE_STRUCTURE) {
			throw notConvertible(index, "to a structure");
		}
		return (DefaultStructure)currentOdata()[metaData.oindex[index]];
	}

	public DefaultStructure getStructure(String fieldName)
	{
		return getStructure(fieldIndex(fieldName));
	}

	public DefaultTable getTable(int index)
	{
		if (metaData.type[index] != TYPE_TABLE) {
			throw notConvertible(index, "to a table");
		}
		return (DefaultTable)currentOdata()[metaData.oindex[index]];
	}

	public DefaultTable getTable(String fieldName)
	{
		return getTable(fieldIndex(fieldName));
	}

	/** A null value sets the field's initial value. */
	public void setValue(int index, String value)
	{
		char[] buf = currentData();
		int off = metaData.boffset[index];
		int len = metaData.blength[index];
		switch (metaData.type[index]) {
		case TYPE_CHAR:
			int n = value == null ? 0 : Math.min(value.length(), len);
			if (n > 0) {
				value.getChars(0, n, buf, off);
			}
			Arrays.fill(buf, off + n, off + len, ' ');
			return;
		case TYPE_NUM:
			String digits = value == null ? "" : value.trim();
			if (digits.length() > len) {
				throw badValue(index, value, null);
			}
			for (int k = 0; k < digits.length(); k++) {
				if (digits.charAt(k) < '0' || digits.charAt(k) > '9') {
					throw badValue(index, value, null);
				}
			}
			Arrays.fill(buf, off, off + len - digits.length(), '0');
			digits.getChars(0, digits.length(), buf, off + len - digits.length());
			return;
		case TYPE_INT:
		case TYPE_INT2:
		case TYPE_INT1:
			try {
				setValue(index, value == null ? 0 : Integer.parseInt(value.trim()));
			}
			catch (NumberFormatException e) {
				throw badValue(index, value, e);
			}
			return;
		case TYPE_STRING:
			currentOdata()[metaData.oindex[index]] = value == null ? "" : value;
			return;
		}
		throw notConvertible(index, "from String");
	}

	public void setValue(String fieldName, String value)
	{
		setValue(fieldIndex(fieldName), value);
	}

	public void setValue(int index, int value)
	{
		char[] buf = currentData();
		int off = metaData.boffset[index];
		switch (metaData.type[index]) {
		case TYPE_INT:
			buf[off] = (char)(value >>> 16);
			buf[off + 1] = (char)value;
			return;
		case TYPE_INT2:
			if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
				throw badValue(index, value, null);
			}
			buf[off] = (char)value;
			return;
		case TYPE_INT1:
			if (value < 0 || value > 255) {
				throw badValue(index, value, null);
			}
			buf[off] = (char)value;
			return;
		case TYPE_CHAR:
		case TYPE_NUM:
		case TYPE_STRING:
			setValue(index, Integer.toString(value));
			return;
		}
		throw notConvertible(index, "from int");
	}

	public void setValue(String fieldName, int value)
	{
		setValue(fieldIndex(fieldName), value);
	}

	public void setValue(int index, char value)
	{
		setValue(index, String.valueOf(value));
	}

	/** A BYTE field takes at most its length and is padded with zero bytes. */
	public void setValue(int index, byte[] value)
	{
		switch (metaData.type[index]) {
		case TYPE_BYTE:
			int len = metaData.blength[index];
			if (value.length > len) {
				throw badValue(index, Codecs.Hex.encode(value), null);
			}
			char[] buf = currentData();
			for (int k = 0; k < len; k++) {
				buf[metaData.boffset[index] + k] = k < value.length ? (char)(value[k] & 0xFF) : 0;
			}
			return;
		case TYPE_XSTRING:
			currentOdata()[metaData.oindex[index]] = value;
			return;
		}
		throw notConvertible(index, "from byte[]");
	}

	public void setValue(String fieldName, byte[] value)
	{
		setValue(fieldIndex(fieldName), value);
	}

	/** @return the record as XML: an element named as the metadata, holding one element per field */
	public String toXML()
	{
		StringBuilder buf = new StringBuilder(256);
		buf.append('<').append(metaData.getName()).append('>');
		appendXML(buf);
		return buf.append("</").append(metaData.getName()).append('>').toString();
	}

	void appendXML(StringBuilder buf)
	{
		for (int i = 0; i < metaData.numFields; i++) {
			buf.append('<').append(metaData.name[i]).append('>');
			int itype = metaData.type[i];
			if (itype == TYPE_STRUCTURE || itype == TYPE_TABLE) {
				((AbstractRecord)currentOdata()[metaData.oindex[i]]).appendXML(buf);
			}
			else {
				String text = getString(i);
				for (int k = 0; k < text.length(); k++) {
					char c = text.charAt(k);
					if (c == '<') buf.append("&lt;");
					else if (c == '>') buf.append("&gt;");
					else if (c == '&') buf.append("&amp;");
					else buf.append(c);
				}
			}
			buf.append("</").append(metaData.name[i]).append('>');
		}
	}
}
