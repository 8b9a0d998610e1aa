package com.sap.conn.rfc.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of the open connections' control blocks, by handle.
 */
public final class RfcIoControl
{
    private static final Map<Long, RfcIoOpenCntl> handles = new ConcurrentHashMap<Long, RfcIoOpenCntl>();

    private RfcIoControl()
    {
    }

    /**
     * @return the control block of the handle, null when no open connection has it
     */
    public static RfcIoOpenCntl ab_rfccntl(long handle)
    {
        return handles.get(handle);
    }
}
