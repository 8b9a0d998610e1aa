/*
 * Base for socket-based RFC drivers. A subclass opens clientSocket and then calls createStreams,
 * which wraps the socket in a buffered output stream and a length-tracking input stream; clearAll
 * drops all four references once the socket is closed. Read timeouts switch between the connect
 * timeout set at stream creation and a fixed 500 ms check timeout. Flushing, packet size, and the
 * SNC, protocol and state hooks get fixed answers here, abort delegates to close, and reading is
 * left to subclasses through internalRead.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamIO;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

abstract class AbstractSocketDriver extends RfcDriver {

    private final static int BUFFER_SIZE = 28000;
    
    private final static int SOCKET_DEFAULT_CHECK_TIMEOUT = 500;
    
    // to write the data
    OutputStream os;

    // to read data
    InputStream inputStream;

    //save socket handler
    Socket clientSocket;
    
    TotalLengthInputStream totalLengthInputStream;
    
    AbstractSocketDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }
    
    void createStreams() throws IOException {
        // The connect timeout is configured in seconds and the socket expects milliseconds, so a
        // setting of 10 becomes 10000 ms; it bounds reads, not the connect itself.
        clientSocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);
        // create output stream
        os = new BufferedOutputStream(clientSocket.getOutputStream(), 30720); 
        // and input one        
        inputStream = clientSocket.getInputStream();
        // Built on the same raw stream held in inputStream, so subclasses can layer further views
        // over one byte sequence.
        totalLengthInputStream = new TotalLengthInputStreamIO(inputStream);
    }
    
    void clearAll() {
        clientSocket = null;
        os = null;
        inputStream = null;
        totalLengthInputStream = null;
    }
    
    void setDefaultSOTimeout() throws SocketException {
        clientSocket.setSoTimeout(SOCKET_DEFAULT_CHECK_TIMEOUT);
    }

    @Override
    public void abort() {
        close();
    }

	abstract int internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read);

	public int rflush() {
	    return 0;
	}

	public int wflush() {
	    try {
	        os.flush();
	        return 0;
	    } catch (IOException e) {
	        setMessage("Flushing OutputStream failed: " + e.getMessage());
	        // Returns 14 and keeps the exception text as the driver message; 0 means the buffered
	        // bytes were pushed to the socket.
	        return 14;
	    }
	}

	public int getPacketSize() {
	    // Reports 28000 bytes, below the 30720-byte output buffer created in createStreams.
	    return BUFFER_SIZE;
	}

	public boolean isSncMode() {
	    return false;
	}
	
	public byte[] getSncPartnerAclKey() {
	    return null;
	}

	public String getSncPartnerName() {
	    return null;
	}

	@Override
	public int adjustProtocolVersion(int set_get_command, int protocolVersionMask) {
		return protocolVersionMask;
	}

	@Override
	public RfcDriverState getRfcDriverState() {
		return null;
	}

	@Override
	public void restoreState(RfcDriverState driverState) {
	}

    // Callback methods
    public void sendClose() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void sendPong(byte[] pongBuffer) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean handlePong(byte[] pongBuffer) {
        throw new UnsupportedOperationException();
    }
}
