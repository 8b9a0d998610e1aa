package com.sap.conn.jco.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * JARM, the request monitor: a RequestMonitor records one request of a component, its user and
 * the bytes it moved. The last MAX_REQUESTS ended requests are kept for whoever reads them.
 */
public final class Jarm
{
    public static final int MAX_REQUESTS = 100;

    private static final LinkedList<RequestMonitor> endedRequests = new LinkedList<RequestMonitor>();

    private Jarm()
    {
    }

    /**
     * @param user the user of the request, null when it is set later with setUser
     * @param request the name of the request
     * @return a new monitor of the request
     */
    public static RequestMonitor getRequestMonitor(String user, String request)
    {
        RequestMonitor monitor = new RequestMonitor(request);
        monitor.user = user;
        return monitor;
    }

    /**
     * @return the ended requests, the oldest first
     */
    public static List<RequestMonitor> getEndedRequests()
    {
        synchronized (endedRequests) {
            return new ArrayList<RequestMonitor>(endedRequests);
        }
    }

    public static final class RequestMonitor
    {
        public final String request;
        public String component;
        public String user;
        public long componentBytes;
        public long requestBytes;

        private RequestMonitor(String request)
        {
            this.request = request;
        }

        public void startComponent(String component)
        {
            this.component = component;
        }

        public void setUser(String user)
        {
            this.user = user;
        }

        public void endComponent(long bytes)
        {
            componentBytes = bytes;
        }

        /**
         * Ends the request and keeps it among the ended requests.
         */
        public void endRequest(long bytes)
        {
            requestBytes = bytes;
            synchronized (endedRequests) {
                endedRequests.add(this);
                if (endedRequests.size() > MAX_REQUESTS) {
                    endedRequests.removeFirst();
                }
            }
        }
    }
}
