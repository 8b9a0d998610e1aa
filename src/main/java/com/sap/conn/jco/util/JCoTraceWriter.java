package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;

/**
 * A trace writer receives the trace lines with the bit mask level of Trace and tells which
 * levels it wants.
 */
public interface JCoTraceWriter extends JCoTraceListener
{
    /**
     * @return the bit mask of the trace levels this writer wants
     */
    int getTraceLevel();
}
