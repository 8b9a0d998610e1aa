package com.sap.conn.jco.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * DSR, the distributed statistics records: a Monitor opens a record when a call with a passport
 * starts on a connection and closes it with the call's function, times and bytes when the call
 * ends. The last MAX_RECORDS closed records are kept for whoever reads them.
 */
public final class Dsr
{
    public static final int MAX_RECORDS = 100;

    private static final LinkedList<Record> records = new LinkedList<Record>();

    private Dsr()
    {
    }

    public static Monitor createMonitor()
    {
        return new Monitor();
    }

    /**
     * @return the closed records, the oldest first
     */
    public static List<Record> getRecords()
    {
        synchronized (records) {
            return new ArrayList<Record>(records);
        }
    }

    /**
     * The statistics of one call, with the times its connection measured; -1 where that side does
     * not measure one.
     */
    public static final class Record
    {
        public final long connectionHandle;
        /** 0 for a client, 1 for a server connection */
        public final int connectionType;
        public final byte[] passport;
        public final long startTime;
        public String function;
        public long timeTotal;
        public long timeTransport;
        public long timeRuntime;
        public long sentBytes;
        public long receivedBytes;

        private Record(long connectionHandle, int connectionType, byte[] passport, long startTime)
        {
            this.connectionHandle = connectionHandle;
            this.connectionType = connectionType;
            this.passport = passport;
            this.startTime = startTime;
        }
    }

    public static final class Monitor
    {
        /** the open records, by connection handle */
        private final Map<Long, Record> open = new HashMap<Long, Record>();

        public void openDsrRecord(long connectionHandle, int connectionType, byte[] passport, long startTime)
        {
            open.put(connectionHandle, new Record(connectionHandle, connectionType, passport, startTime));
        }

        /**
         * Closes the open record of the connection, of the type it was opened with, and keeps it
         * among the closed records. A record that was not opened is not written.
         */
        public void closeDsrRecord(long connectionHandle, int connectionType, String function, long timeTotal,
            long timeTransport, long timeRuntime, long sentBytes, long receivedBytes)
        {
            Record record = open.remove(connectionHandle);
            if (record == null) {
                return;
            }
            record.function = function;
            record.timeTotal = timeTotal;
            record.timeTransport = timeTransport;
            record.timeRuntime = timeRuntime;
            record.sentBytes = sentBytes;
            record.receivedBytes = receivedBytes;
            synchronized (records) {
                records.add(record);
                if (records.size() > MAX_RECORDS) {
                    records.removeFirst();
                }
            }
        }
    }
}
