/*
 * Exercises the data model of a function built from hand-made metadata. Values set by name or by
 * index read back converted to other types, and CHAR text is cut to its field length. Table rows
 * are appended and then walked in order, while unknown names, unconvertible values and unset
 * mandatory parameters raise errors. Each test builds its own function through newFunction, so no
 * values pass between tests.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoRuntimeException;

import org.junit.Test;

public class DataModelTest
{
	/**
	 * Builds Z_TEST with a mandatory CHAR import NAME, an INT import COUNT flagged OPTIONAL, a
	 * STRING export TEXT and a table ROWS whose line has KEY (CHAR) and VAL (INT). The line
	 * metadata is locked before the table list refers to it.
	 */
	private static AbapFunction newFunction()
	{
		DefaultRecordMetaData line = new DefaultRecordMetaData("LINE", 2);
		line.add("KEY", AbstractMetaData.TYPE_CHAR, 4, 0, 8, 0);
		line.add("VAL", AbstractMetaData.TYPE_INT, 4, 4, 4, 8);
		line.setRecordLength(8, 12);
		line.lock();
		DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 2);
		imports.add("NAME", AbstractMetaData.TYPE_CHAR, 10, 20, DefaultListMetaData.IMPORT);
		imports.add("COUNT", AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
		DefaultListMetaData exports = new DefaultListMetaData("EXPORTS", 1);
		exports.add("TEXT", AbstractMetaData.TYPE_STRING, 0, 0, DefaultListMetaData.EXPORT);
		DefaultListMetaData tables = new DefaultListMetaData("TABLES", 1);
		tables.add("ROWS", AbstractMetaData.TYPE_TABLE, line, 0);
		// The null in the changing position leaves the function without a changing list, so
		// getChangingParameterList returns null.
		return (AbapFunction)new AbapFunctionTemplate("Z_TEST", imports, exports, null, tables, null, false).getFunction();
	}

	@Test
	public void valuesConvertByNameAndIndexAndTableRowsAreWalked()
	{
		AbapFunction function = newFunction();
		DefaultParameterList imports = (DefaultParameterList)function.getImportParameterList();
		// An int stored in the CHAR field NAME becomes its text, so it reads back as "42" by index
		// and as 42 by name.
		imports.setValue("NAME", 42);
		// Index 1 is COUNT, the second parameter added, and the text "-7" is parsed into the INT.
		imports.setValue(1, "-7");
		assertEquals("42", imports.getString(0));
		assertEquals(42, imports.getInt("NAME"));
		assertEquals(-7, imports.getInt("COUNT"));
		assertEquals("-7", imports.getString(1));
		// Text longer than NAME's 10 characters is cut, so "ABCDEFGHIJKLM" is stored as
		// "ABCDEFGHIJ".
		imports.setValue("NAME", "ABCDEFGHIJKLM");
		assertEquals("ABCDEFGHIJ", imports.getValue(0));
		DefaultParameterList exports = (DefaultParameterList)function.getExportParameterList();
		exports.setValue(0, 123);
		assertEquals("123", exports.getValue("TEXT"));
		assertNull(function.getChangingParameterList());

		DefaultTable rows = ((DefaultParameterList)function.getTableParameterList()).getTable("ROWS");
		// appendRow makes the new row current, so the setValue calls that follow fill it, giving
		// K1/100000, K2/200000 and K3/300000.
		for (int i = 1; i <= 3; i++) {
			rows.appendRow();
			rows.setValue("KEY", "K" + i);
			rows.setValue(1, i * 100000);
		}
		assertEquals(3, rows.getNumRows());
		StringBuilder seen = new StringBuilder();
		// firstRow moves to the first row and nextRow returns false after the last one, so the
		// do-while visits each row once, in append order.
		rows.firstRow();
		do {
			seen.append(rows.decodeCHAR(0)).append('=').append(rows.getInt("VAL")).append(';');
		} while (rows.nextRow());
		assertEquals("K1=100000;K2=200000;K3=300000;", seen.toString());
	}

	@Test
	public void unknownNameAndValueThatDoesNotConvertRaiseTheirErrors()
	{
		DefaultParameterList imports = (DefaultParameterList)newFunction().getImportParameterList();
		try {
			// An unknown name raises a JCoRuntimeException of group 131 that is not a
			// ConversionException.
			imports.setValue("NOPE", "x");
			fail();
		}
		catch (JCoRuntimeException e) {
			assertFalse(e instanceof ConversionException);
			assertEquals(131, e.getGroup());
		}
		try {
			// "12x" does not parse as a whole number, so the INT field refuses it.
			imports.setValue("COUNT", "12x");
			fail();
		}
		catch (ConversionException e) {
		}
		try {
			// A CHAR field does not convert to a byte array.
			imports.getByteArray("NAME");
			fail();
		}
		catch (ConversionException e) {
		}
	}

	@Test
	public void checkIfInitializedWantsEveryMandatoryParameter()
	{
		DefaultParameterList imports = (DefaultParameterList)newFunction().getImportParameterList();
		try {
			// NAME is mandatory and still unset, so the check fails with group 131.
			imports.checkIfInitialized();
			fail();
		}
		catch (JCoRuntimeException e) {
			assertEquals(131, e.getGroup());
		}
		imports.setValue("NAME", "X");
		// Only NAME is needed to pass, because COUNT is optional and stays uninitialized.
		imports.checkIfInitialized();
		assertFalse(imports.isInitialized(1));
	}
}
