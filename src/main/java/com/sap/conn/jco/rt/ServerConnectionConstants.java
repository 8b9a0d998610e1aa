package com.sap.conn.jco.rt;

/**
 * Constants and constant conversions needed for communication with the gateway server
 */
public final class ServerConnectionConstants {
    
    /**
     * Program server connection type property: {@value}.
     */
    public static final String JCO_SERVER_TYPE             = "jco.server.type";
    
    /**
     * SAPgateway connection program name property: {@value}.
     */
    public static final String JCO_SERVER_NAME             = "jco.server.name";
    
    /**
     * Program server connection properties group key property: {@value}.
     */
    public static final String JCO_GROUP_KEY               = "jco.server.group_key";
    
    static int wait_for_request_time = 2;

    static final String[] rfc_return_codes = {
        "RFC_OK",                    // 0
        "RFC_FAILURE",               // 1
        "RFC_EXCEPTION",             // 2
        "RFC_SYS_EXCEPTION",         // 3
        "RFC_CALL",                  // 4
        "RFC_INTERNAL_COM",          // 5
        "RFC_CLOSED",                // 6
        "RFC_RETRY",                 // 7
        "RFC_NO_TID",                // 8
        "RFC_EXECUTED",              // 9 
        "RFC_SYNCHRONIZE",           // 10
        "RFC_MEMORY_INSUFFICIENT",   // 11
        "RFC_VERSION_MISMATCH",      // 12
        "RFC_NOT_FOUND",             // 13 
        "RFC_CALL_NOT_SUPPORTED",    // 14
        "RFC_NOT_OWNER",             // 15
        "RFC_NOT_INITIALIZED",       // 16
        "RFC_SYSTEM_CALLED",         // 17
        "RFC_INVALID_HANDLE",        // 18
        "RFC_INVALID_PARAMETER",     // 19 
        "RFC_CANCELLED",             // 20 
        "RFC_CONVERSION",            // 21 
        "RFC_INVALID_PROTOCOL",      // 22 
        "RFC_IDLE_TIMEOUT",          // 23 
        "RFC_UNKNOWN_EXCEPTION"      // 24
    };
    
    
    
    /**
     * Property name for the interval in which servers not allowed at the message server are checked: {@value}.
     */
    public static final String JCO_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL = 
        "jco.server.check_unallowed_interval";
    
    /**
     * Property name for the period of adjusting the number of used worker threads: {@value}.
     */ 
    public static final String JCO_SERVER_WORKER_ADJUST_PERIOD = 
        "jco.server.worker_adjust_period";
    

}
