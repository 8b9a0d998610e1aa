/*
 * Checks that RfcException takes its return code, error group, key, message type and text from the
 * wrapped I/O or ABAP error, and how toString lays out an ABAP message.
 */
package com.sap.conn.rfc.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RfcExceptionTest
{
    @Test
    public void takesCodeGroupKeyAndTextFromTheWrappedErrors()
    {
        RfcException io = new RfcException(new RfcIoException(10, "connection closed"));
        assertEquals(6, io.getRc()); // I/O code 10 is RFC_CLOSED
        // The wrapped I/O error gives only a code and a text, so group 102 and the communication
        // key are what RfcException derives from that code.
        assertEquals(102, io.getErrorGroup());
        assertEquals("RFC_ERROR_COMMUNICATION", io.getKey());
        assertEquals("connection closed", io.getMessage());

        RfcException abap = new RfcException(new RfcGetException(8, 105, "RFC_ERROR_APPLICATION_EXCEPTION", "NOT_FOUND",
            "ZMSG", 'E', "001", new String[] {"a", "", "c", null}, null), 0);
        // Group 105 and the key come from the wrapped RfcGetException as passed, not from its code
        // 8.
        assertEquals(105, abap.getErrorGroup());
        assertEquals("RFC_ERROR_APPLICATION_EXCEPTION", abap.getKey());
        assertEquals('E', abap.getMessageType());
        String text = abap.toString();
        // With parameters "a", "", "c" and null at indexes 0 to 3, the text must show "message
        // parameter 2: c" and must leave out index 1, whose value is empty.
        assertTrue(text, text.contains("message: NOT_FOUND") && text.contains("message class: ZMSG")
            && text.contains("message parameter 2: c") && !text.contains("message parameter 1"));
        assertTrue(text, text.contains("return code: " + RfcException.getRcAsString(abap.getRc())));
    }
}
