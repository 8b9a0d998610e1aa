package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The table of the open connections' control blocks, by handle.
 */
public final class RfcIoControl
{
    private static final Map<Long, RfcIoOpenCntl> handles = new ConcurrentHashMap<Long, RfcIoOpenCntl>();
    private static final AtomicLong lastHandle = new AtomicLong();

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

    /** Gives the control block a new handle and enters it in the table. */
    static void add(RfcIoOpenCntl cntl)
    {
        cntl.hrfc = lastHandle.incrementAndGet();
        handles.put(cntl.hrfc, cntl);
    }

    static void remove(RfcIoOpenCntl cntl)
    {
        handles.remove(cntl.hrfc, cntl);
    }

    /**
     * Opens a playback handle: for an RfcPlaybackInfo it serves the calls recorded in the DATA
     * table of a tRFC LUW; for a BgRfcRecorderInfo the call that BgRfcUnit.setCurrentFunctionData
     * gives it.
     *
     * @param unused no further information is needed
     * @return the handle, null when the recorded calls do not decode
     */
    @SuppressWarnings("unchecked")
    public static RfcIoOpenCntl ab_rfcaccept(RfcAcceptInfo info, Object unused)
    {
        RfcIoOpenCntl cntl = new RfcIoOpenCntl('S');
        if (info instanceof RfcPlaybackInfo) {
            IRfcTable data = ((RfcPlaybackInfo)info).itab_h;
            List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>(data.getNumRows());
            try {
                for (Object row : (List<Object>)data.getValue()) {
                    calls.add((Map<String, Object>)RfcProtocol.decode((byte[])((Map<String, Object>)row).get("ARFCDATA")));
                }
            }
            catch (IOException e) {
                Trc.criticalTrace("Recorded tRFC calls do not decode", e);
                return null;
            }
            cntl.setRecordedCalls(calls);
        }
        add(cntl);
        return cntl;
    }
}
