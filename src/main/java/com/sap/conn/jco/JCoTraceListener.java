package com.sap.conn.jco;

/**
 * Receives the trace lines of the runtime. Register it with Trace.addTracelistener.
 */
public interface JCoTraceListener
{
    /**
     * @param level trace level of the line, 0 to 10
     * @param message the trace line
     */
    void trace(int level, String message);
}
