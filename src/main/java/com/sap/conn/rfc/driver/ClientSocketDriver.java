/*
 * Adds a cancelable view of the socket input, which ordinary reads go through. listen instead
 * reads through the plain length-tracking stream under a caller-chosen timeout, then puts the
 * socket back on the default check timeout.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.driver.input.CancelableInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.net.SocketException;

abstract class ClientSocketDriver extends AbstractSocketDriver {
    
    TotalLengthInputStream totalLengthCancelableInputStream;

    ClientSocketDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }
    
    void createStreams() throws IOException {
        // The superclass must run first, because the cancelable stream wraps the inputStream it
        // creates.
        super.createStreams();
        totalLengthCancelableInputStream = new CancelableInputStream(inputStream, act_cntl);
    }
    
    void clearAll() {
        super.clearAll();
        totalLengthCancelableInputStream = null;
    }
    
    public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
        try {
            clientSocket.setSoTimeout(timeout);
        } catch (SocketException e) {
            setMessage(e.getMessage());
            return 14;
        }
        
        int rc = internalRead(totalLengthInputStream, buffer, bytes_read);
        try {
            // Skips the reset when the socket reference was cleared during the read.
            if (clientSocket != null) {
                setDefaultSOTimeout();
            }
        } catch (SocketException e) {
            // When the read had already failed, the reset error and the read's message are joined
            // into one text; either way the result becomes 14.
            if (rc != 0) {
                setMessage("Outer error: " + e.getMessage()+" inner error with RC "+rc+": " + getMessage());
            } else {
                setMessage(e.getMessage());
            }
            rc = 14;
        }
        return rc;
    }

	public int read(byte[] buffer, int buffersize, int[] bytes_read) {
		return internalRead(totalLengthCancelableInputStream, buffer, bytes_read);
	}
	
}
