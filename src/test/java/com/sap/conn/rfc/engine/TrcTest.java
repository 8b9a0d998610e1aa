/*
 * Checks that Trc.ab_rfctrc text reaches the trace file in the jco.trace_path directory only while
 * the runtime property jrfc.trace is "1": text written before switching on and after switching off
 * must be absent from that file.
 */
package com.sap.conn.rfc.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TrcTest
{
    @Test
    public void rfcTraceTextLandsInTheTraceFileOnlyWhileSwitchedOn() throws Exception
    {
        File dir = Files.createTempDirectory("rfctrc").toFile();
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        rt.setPropertyValue("jco.trace_path", dir.getPath());
        // The file is expected under the runtime's fixed file name in the new temporary directory.
        File file = new File(dir, RfcTraceWriter.FILE_NAME);

        Trc.ab_rfctrc("before the trace is on\n");
        rt.setPropertyValue("jrfc.trace", "1");
        try {
            Trc.ab_rfctrc("traced text\n");
        }
        finally {
            // The finally block resets both properties so a failing write does not leave the
            // shared runtime tracing into this directory for later tests.
            rt.setPropertyValue("jrfc.trace", "0");
            rt.setPropertyValue("jco.trace_path", null);
        }
        Trc.ab_rfctrc("after the trace is off\n");

        // readAllBytes throws if the traced write did not create the file, so a missing file fails
        // the test.
        String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(content.contains("traced text"));
        assertFalse(content.contains("before the trace is on"));
        assertFalse(content.contains("after the trace is off"));
    }
}
