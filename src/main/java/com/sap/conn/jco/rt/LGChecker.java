/*
 * Runs periodically as an auto job to keep pooled client connections on the application servers
 * that their logon group currently lists. Pools added through addPool wait in a side list and join
 * the checked list at the next run. Each run drops timed-out pools. For each other pool it queries
 * the message server, caches the resulting server names per pool name and disconnects idle
 * connections whose target is not among them. The static cache is shared with
 * isApplicationServerStillInLG, which answers single-connection checks from the cache or a fresh
 * query.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.driver.LG;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

final class LGChecker implements AutoJobRunner.AutoJob {
    /**
     * Accessed only inside execute while holding its own lock; other threads add pools through
     * toAdd instead.
     */
    private ArrayList<PoolingFactory> clientFactories = new ArrayList<PoolingFactory>();
    /**
     * Static, so every instance and the static check methods share one map from pool name to
     * accepted server names.
     */
    private static ConcurrentHashMap<String, HashSet<String>> lgAppserverInfoCache = new ConcurrentHashMap<String, HashSet<String>>();
    private ArrayList<PoolingFactory> toAdd = new ArrayList<PoolingFactory>();
    private long checkPeriod;
    private long lastExecution;
    private ConnectionManager connManager = ConnectionManager.getConnectionManager();
    
    LGChecker(long checkPeriod) {
        this.checkPeriod = checkPeriod;
    }
    
    void setCheckPeriod(long checkPeriod) {
        this.checkPeriod = checkPeriod;
    }
        
    final void addPool(PoolingFactory pool) {
        synchronized (toAdd) {
            toAdd.add(pool);
        }
    }
    
    @Override
    public final void execute() {
        // The start time of the run serves both as the timeout reference and as the value
        // getLastExecutionTime reports.
        lastExecution = System.currentTimeMillis();
        synchronized (clientFactories) {
            moveFromToAddToClientFactories();
            // Walks backwards, so removing index i does not shift the entries still to be visited.
            for (int i = clientFactories.size() - 1; i >= 0; i--) {
                PoolingFactory factory = clientFactories.get(i);
                String factoryName = factory.getName(); 
                if (factory.isTimedOut(lastExecution)) {
                    clientFactories.remove(i);
                    lgAppserverInfoCache.remove(factoryName);
                    if (Trace.isOn(Trace.INFO2)) {
                        StringBuilder sb = new StringBuilder(200).append("[JCoRFC] Removed pool factory ").append(factoryName);
                        if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(factory.context)) {
                            sb.append(" belonging to tenant ").append(factory.context.getTenant());
                        }
                        sb.append(" due to timeout");
                        Trace.fireTrace(Trace.INFO2, sb.toString());
                    }
                }
                else {
                    // The pool's mutex is held while its available list is read and trimmed, so
                    // the walk over it sees no concurrent changes.
                    synchronized (factory.mutex) {
                        HashSet<String> appservers = refreshLogonGroupApplicationServers(factory.master);
                        if (appservers != null) {
                            lgAppserverInfoCache.put(factoryName, appservers);
                            if (Trace.isOn(Trace.INFO2)) {
                                Trace.fireTrace(Trace.INFO2, new StringBuilder(200)
                                    .append("[JCoRFC] Add appservers for pooling factory ").append(factoryName)
                                    .append(" to cache: ").append(appservers).toString());
                            }
                            
                            // Only connections in the available list are checked; connections
                            // currently handed out are left alone.
                            for (int j = factory.available.size() - 1; j >= 0; j--) {
                                ClientConnection client = factory.available.get(j);
								if (!containsApplicationServer(appservers, client)) {
                                    //this client is not part of the valid app servers
                                    factory.disconnectAndRemovePooledConnection(client);
                                }
                            }
                        }
                        else {
                            // A failed query (null) drops the cached set. If a set had been
                            // cached, every idle connection of the pool is disconnected; if none
                            // was cached, nothing is done.
                            appservers = lgAppserverInfoCache.remove(factoryName);
                            if (appservers != null) {
                                if (Trace.isOn(Trace.INFO2)) {
                                    Trace.fireTrace(Trace.INFO2, new StringBuilder(200)
                                        .append("[JCoRFC] Removed appservers for pooling factory ").append(factoryName)
                                        .append(" from cache: ").append(appservers).toString());
                                }                                
                                for (int j = factory.available.size() - 1; j >= 0; j--) {
                                    ClientConnection client = factory.available.get(j);
                                    factory.disconnectAndRemovePooledConnection(client);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static HashSet<String> refreshLogonGroupApplicationServers(ClientConnection client) {
        String mshost = client.logonParams.getMshost();
        String msserv = client.logonParams.getDerivedMsserv();
        String logonGroup = client.logonParams.getGroup();
        String sapRouter = client.logonParams.getSaprouter();
        String mshostWithSapRouter;
        // A router string is put in front of the host. For a route R that does not end in "/H/",
        // the address becomes R/H/mshost; if it already ends in "/H/", only the host is appended.
        if (sapRouter != null && sapRouter.length() > 0 && mshost != null) {
            if (sapRouter.endsWith("/H/")) {
                // the route already ends with the host prefix
                mshostWithSapRouter = new StringBuilder(sapRouter.length() + mshost.length()).append(sapRouter).append(mshost).toString();
            } else {
                mshostWithSapRouter = new StringBuilder(sapRouter.length() + mshost.length() + 3).append(sapRouter).append("/H/").append(mshost).toString();
            }
        }
        else {
            mshostWithSapRouter = mshost;
        }
        
        HashSet<String> appserverNames = new HashSet<String>(11);
        // The native call fills result[0] with one array per application server, each holding
        // key/value pairs.
        String[][][][] result = new String[1][][][];
        int rc = LG.nativeGetAsForLG(mshostWithSapRouter, msserv, logonGroup, result);
        if (rc == 0) {
            for (int i=0; i < result[0].length; i++) {
                String[][] asinfo = result[0][i];
                for (int j = 0; j < asinfo.length; j++) {
                    String key = asinfo[j][0];
                    String value = asinfo[j][1]; 
                    if ("asname".equals(key)) {
                        // strip a trailing "_XXX_nn" suffix if present
                        int len = value.length();
                        // For example, with "myhost_ABC_00" (length 13), index 6 and index 10 are
                        // underscores and the last two characters are digits, so "myhost" is
                        // stored instead.
                        if(len > 7 && value.charAt(len-7) == '_' && 
                                value.charAt(len-3) == '_' &&
                                Character.isDigit(value.charAt(len-2)) && Character.isDigit(value.charAt(len-1))) {
                            appserverNames.add(value.substring(0, len-7));
                        } else appserverNames.add(value);
                    }
                    else if ("hname".equals(key)) {
                        appserverNames.add(value);
                        int dotIndex = value.indexOf('.');
                        if (dotIndex > 0) {
                            //test also for short host name
                            String shortName = value.substring(0, dotIndex);
                            boolean isProbablyIP = true;
                            int k = 0;
                            while (k < shortName.length()) {
                                if (!Character.isDigit(shortName.charAt(k))) {
                                    isProbablyIP = false;
                                    break;
                                }
                                k++;
                            }
                            if (!isProbablyIP) appserverNames.add(shortName);
                        }                        
                    }
                    else if ("hadrstr".equals(key)) {
                        //add also Hadr string for comparison
                        appserverNames.add(value);
                    }
                }
            }
            return appserverNames;
        }
        else {
            if (Trace.isOn(Trace.ERROR)) {
                Trace.fireTrace(Trace.ERROR, 
                    new StringBuilder(150)
                        .append("[JCoRFC] Message server query failed with return code ").append(rc)
                        .append(": ").append(LG.createErrorMessage(rc, mshost, logonGroup)).toString());
            }
            // RC_NO_ANSWER gives an empty set, which containsApplicationServer treats as "keep
            // every connection". Any other failure gives null, which makes callers drop the cached
            // set.
            return (rc == LG.RC_NO_ANSWER ? appserverNames : null);
        }
    }
   
    /**
     * Uses the cached set when the connection's pool has one. Otherwise it queries again and
     * caches the answer under the pool name, if there is one. It answers true when no information
     * could be obtained.
     */
    static boolean isApplicationServerStillInLG(ClientConnection client) {
        if (client != null) {
            String factoryName = null;
            HashSet<String> appserverNames = null;
            if (client.pool != null) {
                factoryName = client.pool.getName();
                if (factoryName != null) {
                    appserverNames = lgAppserverInfoCache.get(factoryName);
                    if (appserverNames != null) return containsApplicationServer(appserverNames, client);
                }
            }
            appserverNames = refreshLogonGroupApplicationServers(client);
            if (Trace.isOn(Trace.INFO2)) {
                StringBuilder sb = new StringBuilder(200)
                    .append("[JCoRFC] Refreshed appservers for ")
                    .append(factoryName != null ? factoryName : "<null>")
                    .append(": ").append(appserverNames != null ? (Object) appserverNames : "<null>");
                if (factoryName != null && !JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(client.context)) {
                    sb.append(" belonging to tenant ").append(client.context.getTenant());
                }
                Trace.fireTrace(Trace.INFO2, sb.toString());
            }
            if (appserverNames != null) {
                // Without a pool name the fresh set is used once and not cached.
                if (factoryName != null) lgAppserverInfoCache.put(factoryName, appserverNames);
                return containsApplicationServer(appserverNames, client);
            }
        }
        
        return true; //default if information not available: active
    }

    private static boolean containsApplicationServer(HashSet<String> appserverNames, ClientConnection client) {
        // Non-empty sets require a match: a connection with no handle or an empty target is then
        // reported as not in the group.
        if (appserverNames.size() == 0) {
            //empty set -> no usable information, keep the connection
            return true;
        }
        String target = client.rfcHandle != null ? client.rfcHandle.target : null;
        if (target != null && target.length() != 0) {
            return appserverNames.contains(target);
        }
        return false;
    }
    
    /**
     * Lock order is clientFactories (taken by execute) and then toAdd; addPool takes only toAdd.
     */
    private void moveFromToAddToClientFactories() {
        synchronized (toAdd) {
            if (toAdd.size() > 0) {
                for (int i=toAdd.size()-1; i >= 0; i--) {
                    PoolingFactory factory = toAdd.remove(i);
                    // Each waiting entry is taken out either way. It joins the checked list only
                    // if the connection manager still knows its destination ID and it is not there
                    // already.
                    if (connManager.getFactoryByDestinationID(factory.getContext(), factory.getDestinationID()) != null && !clientFactories.contains(factory)) {
                        clientFactories.add(factory);       
                    }
                }
            }
        }
    }
    
    @Override
    public long getExecutePeriod() {
        return checkPeriod;
    }
    
    @Override
    public long getLastExecutionTime() {
        return lastExecution;
    }
}
