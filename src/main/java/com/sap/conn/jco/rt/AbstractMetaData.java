package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;

/**
 * The fields of a record and where a record keeps their values. A flat field takes blength[i]
 * chars of the record's char buffer from boffset[i] on: CHAR, NUM, DATE and TIME one char per
 * character, BYTE one char per byte, the binary numbers two bytes per char. A STRING, XSTRING,
 * structure or table field is held in the record's object array at oindex[i], and numOdata counts
 * these fields. The byte lengths of the wire layout are kept beside, for the non-Unicode and the
 * Unicode form.
 */
public abstract class AbstractMetaData implements JCoMetaData
{
	public static final int TYPE_CHAR = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_BCD = 2;
	public static final int TYPE_TIME = 3;
	public static final int TYPE_BYTE = 4;
	public static final int TYPE_NUM = 6;
	public static final int TYPE_FLOAT = 7;
	public static final int TYPE_INT = 8;
	public static final int TYPE_INT2 = 9;
	public static final int TYPE_INT1 = 10;
	public static final int TYPE_STRUCTURE = 17;
	public static final int TYPE_STRING = 29;
	public static final int TYPE_XSTRING = 30;
	public static final int TYPE_TABLE = 99;

	protected final String metaName;
	protected boolean locked;

	public int numFields;
	public int numOdata;
	/** chars of the buffer of one record */
	public int dataLength;
	public final String[] name;
	public final int[] type;
	public final int[] boffset;
	public final int[] blength;
	public final int[] oindex;
	public final int[] byteLength;
	public final int[] ucByteLength;
	/** metadata of the structure or table row of a field, null for the others */
	public final DefaultRecordMetaData[] recordMetaData;

	protected AbstractMetaData(String name, int fieldCount)
	{
		this.metaName = name;
		this.name = new String[fieldCount];
		this.type = new int[fieldCount];
		this.boffset = new int[fieldCount];
		this.blength = new int[fieldCount];
		this.oindex = new int[fieldCount];
		this.byteLength = new int[fieldCount];
		this.ucByteLength = new int[fieldCount];
		this.recordMetaData = new DefaultRecordMetaData[fieldCount];
	}

	/**
	 * Appends a field and places it in the record layout.
	 * @return the index of the new field
	 */
	protected int addField(String fieldName, int fieldType, int length, int ucLength, DefaultRecordMetaData rec)
	{
		if (locked) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"Metadata " + metaName + " is locked, field " + fieldName + " cannot be added");
		}
		int i = numFields++;
		name[i] = fieldName;
		type[i] = fieldType;
		byteLength[i] = length;
		ucByteLength[i] = ucLength;
		recordMetaData[i] = rec;
		boffset[i] = dataLength;
		if (isObject(fieldType)) {
			oindex[i] = numOdata++;
		}
		else {
			oindex[i] = -1;
			switch (fieldType) {
			case TYPE_BCD:
			case TYPE_FLOAT:
			case TYPE_INT:
			case TYPE_INT2:
			case TYPE_INT1:
				blength[i] = (length + 1) / 2;
				break;
			default:
				blength[i] = length;
			}
			dataLength += blength[i];
		}
		return i;
	}

	static boolean isObject(int fieldType)
	{
		return fieldType == TYPE_STRING || fieldType == TYPE_XSTRING || fieldType == TYPE_STRUCTURE
				|| fieldType == TYPE_TABLE;
	}

	/** After lock() no field can be added. */
	public void lock()
	{
		locked = true;
	}

	public String getName()
	{
		return metaName;
	}

	public int getFieldCount()
	{
		return numFields;
	}

	/** @return the index of the field, -1 if there is none of that name */
	public int indexOf(String fieldName)
	{
		for (int i = 0; i < numFields; i++) {
			if (name[i].equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	public int getType(int index)
	{
		return type[index];
	}

	public String getTypeAsString(int index)
	{
		return getJCOTypeString(type[index]);
	}

	public int getByteLength(int index)
	{
		return byteLength[index];
	}

	public int getUnicodeByteLength(int index)
	{
		return ucByteLength[index];
	}

	public DefaultRecordMetaData getRecordMetaData(int index)
	{
		return recordMetaData[index];
	}

	/** @return the name of the structure or table row type of a field, null for the others */
	public String getRecordTypeName(int index)
	{
		return recordMetaData[index] == null ? null : recordMetaData[index].getName();
	}

	public static String getJCOTypeString(int type)
	{
		switch (type) {
		case TYPE_CHAR: return "CHAR";
		case TYPE_DATE: return "DATE";
		case TYPE_BCD: return "BCD";
		case TYPE_TIME: return "TIME";
		case TYPE_BYTE: return "BYTE";
		case TYPE_NUM: return "NUM";
		case TYPE_FLOAT: return "FLOAT";
		case TYPE_INT: return "INT";
		case TYPE_INT2: return "INT2";
		case TYPE_INT1: return "INT1";
		case TYPE_STRUCTURE: return "STRUCTURE";
		case TYPE_STRING: return "STRING";
		case TYPE_XSTRING: return "XSTRING";
		case 42: return "XMLDATA";
		case 51: return "UTCLONG";
		case 52: return "UTCSECOND";
		case 53: return "UTCMINUTE";
		case 54: return "DTDAY";
		case 55: return "DTWEEK";
		case 56: return "DTMONTH";
		case 57: return "TSECOND";
		case 58: return "TMINUTE";
		case 59: return "CDAY";
		case TYPE_TABLE: return "TABLE";
		}
		return "UNKNOWN(" + type + ")";
	}
}
