/*
 * Tunnels RFC traffic through a Cloud Connector over one plain TCP socket, using frames of an
 * action byte, the 8-byte conv_id, the 32-byte connectionIdentifier, a 4-byte payload length and
 * the payload, 45 header bytes in all. open must run first: it connects, sends an OPEN_REQUEST
 * with logon and target parameters, and takes conv_id, connectionIdentifier and the partner
 * version from the reply. write then sends invoke and request frames, and internalRead parses
 * response frames. close, isPartnerReachable and cancel send empty control frames, and
 * driverBuffer serves as scratch space for headers and lengths in all of them.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class NeoSocketDriver extends ClientSocketDriver {
	private final static byte OPEN_REQUEST = 0;
	private final static byte INVOKE_REQUEST = 1;
	private final static byte CLOSE_REQUEST = 2;
	private final static byte RFC_REQUEST = 3;
	private final static byte RFC_REQUEST_FINAL = 4;
	private final static byte SCC_RESPONSE = 5;
	private final static byte RFC_RESPONSE = 6;
	private final static byte SCC_ERROR = 7;
	private final static byte RFC_CANCEL  = 8;
	private final static byte SCC_PING = 9;
	private final static byte INVOKE_REQUEST_WITH_DATA = 10;
	private final static byte INVOKE_UNIT = 11;
	
	/**
	 * Static, so a factory set through setSocketFactory applies to every instance opened
	 * afterwards; null means a plain Socket.
	 */
	private static SocketFactory socketFactory;
	
	/**
	 * 48 bytes, enough for the 45-byte frame header that internalRead collects here.
	 */
	private byte[] driverBuffer;
	/**
	 * Both identifiers stay in their initial state until the partner's SCC_RESPONSE in open fills
	 * them; every later frame repeats them.
	 */
	private byte[] connectionIdentifier;
	private byte[] conv_id;
	/**
	 * Version byte from the open reply's payload; it stays 0 when that payload is empty, which
	 * makes write use the older INVOKE_REQUEST exchange.
	 */
	private byte partnerVersion = 0;
	/**
	 * True until the first container of a call is written; reset after the last container so the
	 * next call again starts with an invoke frame.
	 */
	private boolean firstFunctionContainer;
	/**
	 * Counts containers within one call so write can poll for a decline after the 5th, 10th and
	 * 20th.
	 */
	private int containerCounter = 0;
	
	public NeoSocketDriver(RfcIoOpenCntl iocntl) {
		super(iocntl);
		driverBuffer = new byte[48];
		conv_id = new byte[8];
		connectionIdentifier = new byte[32];
		firstFunctionContainer = true;
	}
	
	public int open(RfcOptions options) throws RfcException {
		// create UUID for TCP version information
		act_cntl.rfc_uuid = GUID.createGUID();
		act_cntl.rfc_uuid_set = true;
		if(act_cntl.trace) {
			Trc.ab_rfctrc("UUID: Neo socket driver open create uuid:");
			Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
			Trc.ab_rfctrc(JCoRuntime.CRLF);
		}
		act_cntl.signon = true;
		byte[] communicationHeader = get_com_head(act_cntl.trace);
		// The communication header goes to the start of the outgoing message buffer, which
		// advances the write pointer and shrinks the free space by its length.
		System.arraycopy(communicationHeader, 0, act_cntl.m_buffer, 0, communicationHeader.length);
		act_cntl.m_buffer_ptr = communicationHeader.length;
		act_cntl.m_bytes_free -= communicationHeader.length;

		String server_host = options.getGwhost();
		String server_port = options.getGwserv();
		act_cntl.target = new StringBuilder(30).append(server_host).append(':').append(server_port).toString();
		act_cntl.sysid = "<empty>";
		// create socket with server program

		JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		boolean isTaskMonitorOn = rt.isTaskMonitorOn();
		if (isTaskMonitorOn) {
			StringBuilder msg = new StringBuilder(256).append("JCo executing connect [").append(act_cntl.sysid).append('|').append(act_cntl.target).append("|<empty>]");
			rt.startTask(msg.toString());
		}
		try {
			// Without explicit gateway settings the port is derived from the Cloud Connector
			// version: unset (-1) becomes 2, and 2 with principal propagation becomes 6; a null
			// host is replaced by the location ID.
			int cloudConnectorVersion = options.getCloudConnectorVersion();
			if (cloudConnectorVersion == -1) {
				cloudConnectorVersion = 2;
			}
			if (cloudConnectorVersion == 2 && options.usesPrincipalPropagation()) {
				cloudConnectorVersion += 4;
			}
			int serverPort = (server_port == null) ? cloudConnectorVersion : Integer.parseInt(server_port);
			String serverHost = (server_host == null) ? options.getCloudConnectorLocationId() : server_host;
			clientSocket = socketFactory == null ? new Socket(serverHost, serverPort) : socketFactory.createSocket(serverHost, serverPort);
			createStreams();
		} catch (IOException e) {
			throw new RfcException(6, "Opening socket to partner failed: " + e.getMessage(), 102, 0, false, e);
		} finally {
			if (isTaskMonitorOn) {
				rt.endTask();
			}
		}

		try {
			StringBuilder buf = new StringBuilder();
			if (act_cntl.userid != null) {
			    buf.append("userName=")
			        .append(URLEncoder.encode(act_cntl.userid, "UTF-8"))
			        .append('&');
			}
			// Parameters are sent as a URL-encoded query string. Only userid and client are
			// encoded (a user "A B" becomes "A+B"); host, system and group values are appended as
			// they are.
			buf.append("abapClient=").append(URLEncoder.encode(act_cntl.mandt, "UTF-8")).append('&');
			switch(options.getType()) {
			case 'a':
				buf.append("ashost=")
                .append(options.getAshost())
			    .append("&sysNr=")
			    .append(options.getSysnr());
				break;
			case 'b':
				String msserv = options.getMsserv();
				buf.append("mshost=").append(options.getMshost());
				if (msserv == null) {
					buf.append("&sysID=").append(options.getR3name());
				} else {
					buf.append("&msserv=").append(msserv);
				}
				buf.append("&group=").append(options.getGroup());
				break;
			default:
				throw new RfcException(1, "Unsupported type '" + options.getType() + "' for NeoSocketDriver", 101, 0, false);
			}
			byte[] frame = buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8);
			// Sent with conv_id and connectionIdentifier still in their initial state, since the
			// real ones arrive only in the reply.
			writeDatagram(OPEN_REQUEST, frame, frame.length);
			os.flush();

			// Blocks for at most the connect timeout; a SocketTimeoutException here becomes the
			// detailed timeout error below.
			int action = totalLengthInputStream.read();
			switch (action) {
			// wire is empty
			case -1:
				throw new RfcException(1, "Opening connection to backend failed. No data received from partner side.", 102, 0, false);
			// The reply carries the identifiers that later frames must repeat, then a length and
			// an optional payload whose first byte is the partner version.
			case SCC_RESPONSE:
				totalLengthInputStream.read(conv_id);
				totalLengthInputStream.read(connectionIdentifier);
				totalLengthInputStream.read(driverBuffer, 4);
				int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
				if (messageLength > 0) {
					byte[] messageBytes = totalLengthInputStream.read(messageLength);
					partnerVersion = messageBytes[0];
				}
				break;
			case SCC_ERROR:
				// Skips the 40 identifier bytes of the error reply and reads its UTF-8 message
				// into the exception text.
				totalLengthInputStream.skip(40);
				totalLengthInputStream.read(driverBuffer, 4);
				messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
				byte[] messageBytes = totalLengthInputStream.read(messageLength);
				throw new RfcException(1, "Opening connection to backend failed: " + new String(messageBytes, Utf8ByteToCharConverter.UTF_8), 102, 0, false);
			default:
				throw new RfcException(new RfcIoException(3, "Invalid communication state on open (Action " + action + " not expected)"));
			}
		} catch (SocketTimeoutException ste) {
			throw new RfcException(23, new StringBuilder(180)
					.append("Timeout occurred while establishing the connection to an ABAP system. ")
					.append("Remote system accessed via destination ")
					.append(options.getDestination())
					.append(" did not reply within ")
					.append(RfcIoOpenCntl.getClientConnectTimeout())
					.append(" seconds.").toString(), 102, 0, false);
		} catch (IOException e) {
			throw new RfcException(1, "IOError on tunnel socket during connect attempt.", 102, 0, false, e);
		}

		try {
			// Once the handshake is done, reads use the 500 ms check timeout instead of the
			// connect timeout.
			setDefaultSOTimeout();
		} catch (SocketException e) {
			throw new RfcException(1, "SocketException on tunnel socket when resetting socket timeout.", 102, 0, false, e);
		}
		act_cntl.updateConvID();
		return 0;
	}
	
    @Override
    public int accept(RfcAcceptInfo acceptInfo) {
        // NeoSocketDriver does not support accept
        return 1;
    }

	public void close() {
		// A repeated close, or one after the connection was cleared, does nothing.
		if(clientSocket == null) {
			return;
		}
		try {
			// An empty control frame: the header with a zero length and no payload.
			os.write(CLOSE_REQUEST);
			os.write(conv_id);
			os.write(connectionIdentifier);
			driverBuffer[0] = 0;
			driverBuffer[1] = 0;
			driverBuffer[2] = 0;
			driverBuffer[3] = 0;
			os.write(driverBuffer, 0, 4);
			os.flush();
		} catch(IOException e) {
			// connection is corrupted
			// nothing to do
		} finally {
			try {
				clientSocket.close();
			} catch (IOException e) {
			
			}
		}
		clearAll();
	}

	/**
	 * Any SCC_RESPONSE or SCC_ERROR within the current socket timeout counts as reachable, because
	 * only the Cloud Connector has to answer. No data or an unexpected action gives false; an I/O
	 * error also gives false and additionally closes and clears the socket.
	 */
	public boolean isPartnerReachable() {
		try {
			os.write(SCC_PING);
			os.write(conv_id);
			os.write(connectionIdentifier);
			driverBuffer[0] = 0;
			driverBuffer[1] = 0;
			driverBuffer[2] = 0;
			driverBuffer[3] = 0;
			os.write(driverBuffer, 0, 4);
			os.flush();

			int action = totalLengthInputStream.read();
			switch (action) {
			// wire is empty
			case -1:
			    if(Trace.isOn(1)) {
			        Trace.fireTrace(1,"isPartnerReachable: No data received from partner side on ping.");
			    }
				break;
			case SCC_RESPONSE:
				// Cloud Connector is reachable, corresponding backend doesn't matter
				totalLengthInputStream.skip(40);
				totalLengthInputStream.read(driverBuffer, 4);
				return true;
			case SCC_ERROR:
				totalLengthInputStream.skip(40);
				totalLengthInputStream.read(driverBuffer, 4);
				int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
				byte[] messageBytes = totalLengthInputStream.read(messageLength);
				if(Trace.isOn(1)) {
				    Trace.fireTrace(1,"isPartnerReachable: Cloud Connector reached, but replied with an error: " + new String(messageBytes, Utf8ByteToCharConverter.UTF_8));
				}
				return true;
			default:
			    if(Trace.isOn(1)) {
			        Trace.fireTrace(1,"isPartnerReachable: Invalid communication state on ping (Action " + action + " not expected)");
			    }
				break;
			}
			return false;
		} catch(IOException e) {
		    if(Trace.isOn(1)) {
			    Trace.fireTrace(1,"isPartnerReachable: Connection is corrupted", e);
		    }
			// connection is corrupted
			try {
				clientSocket.close();
			} catch (IOException ioe) {
			
			}
			clearAll();
			return false;
		}
	}

	/**
	 * Called once per container. The first call of a sequence prepends an invoke frame naming the
	 * function, each call sends one request frame, and last=true sends RFC_REQUEST_FINAL and
	 * resets the state for the next call. Returns 0, a code from checkForAccessException, or 14 on
	 * an I/O error.
	 */
	public int write(byte[] buffer, int buffersize, boolean last) {
		int rc = 0;
		containerCounter++;
		try {
			if(firstFunctionContainer) {
				StringBuilder functionInfo = new StringBuilder();
				// Partners at version 2 or later take several function names at once, joined by
				// '|' (for example functionNames=F1|F2), sent as INVOKE_UNIT.
				boolean sendUnit = act_cntl.functionNames != null && partnerVersion >= 2;
				if(sendUnit) {
					functionInfo.append("functionNames=").append(act_cntl.functionNames[0]);
					for(int i=1; i<act_cntl.functionNames.length; i++) {
						functionInfo.append('|').append(act_cntl.functionNames[i]);
					}
				} else {
					functionInfo.append("functionName=").append(act_cntl.functionName);
				}
				if(act_cntl.userid != null) {
				    functionInfo.append("&userName=")
				        .append(URLEncoder.encode(act_cntl .userid,"UTF-8"));
				}
				byte[] functionInfoBuffer = functionInfo.toString().getBytes(Utf8ByteToCharConverter.UTF_8);
				// Version 0 partners answer the invoke frame separately, so it is flushed and the
				// reply checked before any data goes out; newer partners get invoke and data
				// without a wait.
				if (partnerVersion == 0) {
					// if a old Cloud Connector version is used send action INVOKE_REQUEST
					writeDatagram(INVOKE_REQUEST, functionInfoBuffer, functionInfoBuffer.length);

					os.flush();
					rc = checkForAccessException();
					if(rc != 0) {
						return rc;
					}
				} else {
					writeDatagram(sendUnit ? INVOKE_UNIT : INVOKE_REQUEST_WITH_DATA, functionInfoBuffer, functionInfoBuffer.length);		
				}
				firstFunctionContainer = false;
			}

			// Only non-final containers are flushed here; the final one stays in the output buffer
			// until something such as wflush flushes it.
			writeDatagram(last ? RFC_REQUEST_FINAL : RFC_REQUEST, buffer, buffersize);
			if(last) {
				firstFunctionContainer = true;
				containerCounter = 0;
			} else {
				os.flush();
				// For newer partners, after the 5th, 10th and 20th container the reply stream is
				// polled with a 1 ms timeout so that a decline stops the send early. A timeout
				// means nothing arrived and sending continues; the previous timeout is restored in
				// every case.
				if(partnerVersion > 0 && (containerCounter == 5 || containerCounter == 10 || containerCounter == 20)) {
					int oldTimeout = clientSocket.getSoTimeout();
					try {
						clientSocket.setSoTimeout(1);
						rc = checkForAccessException();
						return rc;
					} catch (SocketTimeoutException ste) {
						if(act_cntl.trace) {
						    Trc.ab_rfctrc("No decline received after " + containerCounter + " containers for handle [" + act_cntl.hrfc + ']');
						}
					} finally {
						clientSocket.setSoTimeout(oldTimeout);
					}
				}
			}
		} catch (IOException ioe) {
			rc = 14;
			setMessage("Writing to OutputStream failed with " + ioe.getMessage());
		}
		return rc;
	}
	
	/**
	 * Writes one frame without flushing; a 100-byte payload produces 45 header bytes plus 100, 145
	 * bytes in all. buffersize, not buffer.length, sets both the length field and the bytes sent.
	 */
	private void writeDatagram(byte action, byte[] buffer, int buffersize) throws IOException {
		os.write(action);
		os.write(conv_id);
		os.write(connectionIdentifier);
		RfcUtilities.intAsByteArray(buffersize, driverBuffer);
		os.write(driverBuffer, 0, 4);
		os.write(buffer, 0, buffersize);
	}
	
	/**
	 * Reads the action byte, then 44 bytes of identifiers and length into driverBuffer, so the
	 * length sits at offset 40. SCC_RESPONSE gives 0; SCC_ERROR gives 5 with the partner's text as
	 * message; end of stream gives 8 and any other action 3.
	 */
	private int checkForAccessException() throws IOException, UnsupportedEncodingException {
		int rc = 0;
		int action = totalLengthInputStream.read();
		totalLengthInputStream.read(driverBuffer, 44);
		switch (action) {
		case SCC_RESPONSE:
			break;
		case SCC_ERROR:
			int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 40);
			byte[] messageBytes = totalLengthInputStream.read(messageLength);
			rc = 5;
			setMessage(new String(messageBytes, Utf8ByteToCharConverter.UTF_8));
			break;
		case -1:
			rc = 8;
			setMessage("No data received when sending request for " + act_cntl.functionName + ": " + action);
			break;
		default:
			rc = 3;
			setMessage("Invalid communication response when sending request for " + act_cntl.functionName + ": " + action);
		}
		return rc;
	}

	/**
	 * Collects the 45-byte header in a loop because one read may return fewer bytes, then branches
	 * on the action in byte 0, with the length at offset 41. An RFC_RESPONSE payload is copied
	 * into buffer and its size stored in bytes_read[0]; an SCC_RESPONSE payload is skipped and
	 * bytes_read is left unchanged.
	 */
	int internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
		int rc = 0;
		int readOffset = 0, readBytesCount = 0;
		try {
			while (readOffset < 45) {
				try {
					readBytesCount = is.read(driverBuffer, readOffset, 45 - readOffset);
					readOffset += readBytesCount;
				} catch (EOFException e) {
					rc = 14;
					setMessage("read: Connection broken for conversation ID [" + Trc.convIDToString(conv_id) + "] when trying to read SCC header");
					return rc;
				}
			}
			switch (driverBuffer[0]) {
			case SCC_RESPONSE:
				int responseLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
				is.skip(responseLength);
				break;
			case RFC_RESPONSE:
				int dataLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
				// Rejected before any payload is read: a length of 30000 against a 28000-byte
				// buffer returns 3.
				if (dataLength < 0 || dataLength > buffer.length) {
					rc = 3;
					setMessage("Invalid data length for conversation ID [" + Trc.convIDToString(conv_id) + "] on read: " + dataLength);
					return rc;
				}
				bytes_read[0] = dataLength;
				readBytesCount = 0;
				readOffset = 0;
				while (readOffset < bytes_read[0]) {
					try {
						readBytesCount = is.read(buffer, readOffset, bytes_read[0] - readOffset);
						readOffset += readBytesCount;
					} catch (EOFException e) {
						rc = 14;
						setMessage("read: Connection broken for conversation ID [" + Trc.convIDToString(conv_id) + "] when trying to read protocol buffer");
						return rc;
					}
				}
				break;
			case SCC_ERROR:
				int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
				if (messageLength < 0) {
					rc = 3;
					setMessage("Invalid error message length for conversation ID [" + Trc.convIDToString(conv_id) + "] on read: " + messageLength);
					return rc;
				}
				byte[] messageBytes = new byte[messageLength];
				is.read(messageBytes, 0, messageLength);
				rc = 5;
				setMessage("Partner signaled an error for conversation ID [" + Trc.convIDToString(conv_id) + "] : " + new String(messageBytes, Utf8ByteToCharConverter.UTF_8));
				break;
			default:
				rc = 3;
				setMessage("Invalid communication response for conversation ID [" + Trc.convIDToString(conv_id) + "] on read: " + driverBuffer[0]);
				break;
			}
		} catch (CanceledException ce) {
			setMessage("read: Connection has been canceled "+ce.getMessage());
			return cancel() ? 34 : 3;
		} catch (IOException ioe) {
			rc = 14;
			setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
		}
		return rc;
	}
	
	/**
	 * Sends an empty RFC_CANCEL frame and waits up to 10 s, a timeout that stays on the socket
	 * afterwards. Returns true on SCC_RESPONSE or on timeout, and false on an error reply, no data
	 * or an unexpected action. An I/O error also returns false and closes and clears the socket.
	 */
	private boolean cancel() {
		setMessage("connection with handle " + act_cntl.hrfc + " ["+ Trc.convIDToString(conv_id) + "] closed after cancel"  + JCoRuntime.CRLF + "Stack trace: " + JCoRuntime.CRLF + act_cntl.getCancelStackTrace());
		try {
			os.write(RFC_CANCEL);
			os.write(conv_id);
			os.write(connectionIdentifier);
			driverBuffer[0] = 0;
			driverBuffer[1] = 0;
			driverBuffer[2] = 0;
			driverBuffer[3] = 0;
			os.write(driverBuffer, 0, 4);
			os.flush();
			clientSocket.setSoTimeout(10000);
			int action = totalLengthInputStream.read();
			switch (action) {
			// wire is empty
			case -1:
				setMessage("Cancel sent, but no response received.");
				break;
			case SCC_RESPONSE:
				totalLengthInputStream.skip(40);
				totalLengthInputStream.read(driverBuffer, 4);
				return true;
			case SCC_ERROR:
				totalLengthInputStream.skip(40);
				totalLengthInputStream.read(driverBuffer, 4);
				int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
				byte[] messageBytes = totalLengthInputStream.read(messageLength);
				String errorText = "Connection with handle " + act_cntl.hrfc + " ["+ Trc.convIDToString(conv_id) + "] is closed, but cancel was not possible. CPIC layer returned (" + new String(messageBytes, Utf8ByteToCharConverter.UTF_8) + ')';
				setMessage(errorText);
				Trc.criticalTrace(null, errorText);
				break;
			default:
				setMessage("Invalid communication state on cancel (Action " + action + " not expected)");
				break;
			}
			return false;
		} catch (SocketTimeoutException ste) {
			return true;
		} catch (IOException e) {
			setMessage("Connection is corrupted, will close it: " + e);	
			// connection is corrupted
			try {
				clientSocket.close();
			} catch (IOException e2) {
				// nothing to do
			}
			clearAll();
			return false;
		}
	}

	@Override
	public void info(byte[] info) {
		// info must hold at least 8 bytes; the conv_id is copied to its start.
		System.arraycopy(conv_id, 0, info, 0, 8);
	}

	public static void setSocketFactory(SocketFactory socketFactory) {
		// An SSLSocketFactory is rejected with a JCoRuntimeException and the previous factory is
		// kept; any other factory, or null, replaces it.
		if(socketFactory instanceof SSLSocketFactory) {
			throw new JCoRuntimeException(136, "for " + NeoSocketDriver.class.getName() + " only normal sockets are allowed");
		}
		NeoSocketDriver.socketFactory = socketFactory;
	}
}
