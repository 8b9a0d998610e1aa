/*
 * Lists the three states a message server configuration can be in. Each describe text starts with
 * a space, so it reads as a suffix after a name.
 */
package com.sap.conn.jco.rt;

enum MessageServerState {
    
    VALID {
        @Override
        String describe() {
            return " is valid";
        }
    }, 
    CHANGED {
        @Override
        String describe() {
            return " was changed. Refresh the message server instance with the JCoMessageServerFactory.";
        }
    }, 
    DELETED {
        @Override
        String describe() {
            return " was removed. Check the list of available message server configurations.";
        }
    };
    
    abstract String describe();
}
