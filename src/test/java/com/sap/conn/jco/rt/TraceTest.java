/*
 * Checks trace listeners and the dump helpers of Trace. The first test sets the JCo trace level to
 * 2 and fires messages at three levels. It expects ERROR and WARNING, shown as 1 and 2, but not
 * INFO, and nothing after the listener is removed. Its finally block repeats the removal and sets
 * the level back to 0 so later tests run without tracing. The second test builds a function from
 * metadata with two import parameters, fills both and checks the text dump of the function and a
 * byte dump.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.JCoTraceListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TraceTest
{
    @Test
    public void listenerGetsWhatIsSwitchedOnUntilRemoved()
    {
        final List<String> seen = new ArrayList<String>();
        JCoTraceListener listener = new JCoTraceListener() {
            public void trace(int level, String message)
            {
                // Each entry is the level number, a colon and the message, matching the expected
                // string below.
                seen.add(level + ":" + message);
            }
        };
        Trace.addTracelistener(listener);
        try {
            Trace.setJCoTrace(2); // ERROR and WARNING
            Trace.fireTrace(Trace.ERROR, "error");
            Trace.fireTrace(Trace.WARNING, "warning");
            Trace.fireTrace(Trace.INFO, "info");
            Trace.removeTraceListener(listener);
            Trace.fireTrace(Trace.ERROR, "after removal");
            assertEquals("[1:error, 2:warning]", seen.toString());
        }
        finally {
            Trace.removeTraceListener(listener);
            Trace.setJCoTrace(0);
        }
    }

    @Test
    public void dumpsRenderParametersAndValues()
    {
        DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 2);
        imports.add("NAME", AbstractMetaData.TYPE_CHAR, 10, 20, DefaultListMetaData.IMPORT);
        imports.add("TEXT", AbstractMetaData.TYPE_STRING, 0, 0, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
        imports.lock();
        // The template is built from the locked import metadata only, with null for the other
        // lists.
        AbapFunction function = (AbapFunction)new AbapFunctionTemplate("Z_DUMP", imports, null, null, null, null, true).getFunction();
        DefaultParameterList input = (DefaultParameterList)function.getImportParameterList();
        input.setValue("NAME", "SMITH");
        input.setValue("TEXT", "hello");

        // The flags are passed as given; the dump must show the BASXML header, the parameter names
        // and types, and the values set above.
        String dump = Trace.dumpFunction(new StringBuilder(), true, true, false, function).toString();
        assertTrue(dump, dump.contains("Function Z_DUMP (supports BASXML)"));
        assertTrue(dump, dump.contains("NAME") && dump.contains("CHAR") && dump.contains("STRING"));
        assertTrue(dump, dump.contains("IO")); // TEXT: import, optional
        assertTrue(dump, dump.contains("SMITH") && dump.contains("TEXT: ") && dump.contains("hello"));
        // The bytes of AB appear as the hex digits of each byte, 4142.
        assertTrue(Trace.dumpContent("AB".getBytes()).contains("4142"));
    }
}
