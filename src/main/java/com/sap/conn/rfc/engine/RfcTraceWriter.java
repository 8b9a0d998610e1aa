package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the RFC trace file, dev_jrfc.trc in the directory of jco.trace_path (the working directory
 * when it is not set). Writes nothing while the RFC trace (jrfc.trace) is off.
 */
public class RfcTraceWriter
{
    static final String FILE_NAME = "dev_jrfc.trc";

    private boolean on;
    private PrintWriter out;

    public synchronized void setTrace(boolean on)
    {
        this.on = on;
        if (!on) {
            closeTrace();
        }
    }

    public boolean isOn()
    {
        return on;
    }

    public void debugTrace(String text)
    {
        write(text);
    }

    public void infoTrace(String text)
    {
        write(text);
    }

    public void criticalTrace(String text)
    {
        write(text);
    }

    public synchronized void closeTrace()
    {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    private synchronized void write(String text)
    {
        if (!on) {
            return;
        }
        try {
            if (out == null) {
                String dir = JCoRuntime.properties.getProperty("jco.trace_path", ".");
                out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, FILE_NAME), true), StandardCharsets.UTF_8));
            }
            out.print(text);
            out.flush();
        }
        catch (IOException e) {
            // the trace cannot be written: switch it off rather than fail the caller
            on = false;
        }
    }
}
