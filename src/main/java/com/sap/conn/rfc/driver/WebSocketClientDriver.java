/*
 * Implements the client side of RFC over WebSocket. open connects a plain or TLS socket, directly
 * or through an HTTP CONNECT tunnel built by ProxySocketUtil, and checks the hostname. It then
 * wraps the input streams for ping detection, sends the HTTP upgrade request and validates the
 * server's 101 response and accept key. Afterwards write sends each payload as one masked binary
 * frame, and internalRead hands frame parsing to WebSocketHelper. Frame I/O in open,
 * isPartnerReachable, write, internalRead, close and PingResponder runs under
 * inputStreamPingCheckMutex and refreshes lastIOInteractionTime, which a per-connection
 * PingResponder uses to answer server pings only after an idle interval.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.input.BufferAndCheckByteInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.security.verify.WSHostnameVerifier;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WebSocketClientDriver extends ClientSocketDriver {
	/**
	 * Shared by all instances; supplies both the per-frame masks and the bytes of the
	 * Sec-WebSocket-Key.
	 */
	private static final Random random = new SecureRandom();

	private static final String HEADER_HTTP11_BLANK = " HTTP/1.1";
	private static final char HEADER_COLON = ':';
	/**
	 * Second frame byte for client frames: mask bit 0x80 plus 126, which in RFC 6455 announces a
	 * 16-bit extended payload length.
	 */
	private static final int PAYLOAD_LENGTH_16BIT_MASKED = 254;
	/**
	 * Mask bit plus 127, announcing a 64-bit extended payload length.
	 */
	private static final int PAYLOAD_LENGTH_64BIT_MASKED = 255;
	/**
	 * Mask bit combined with the ping payload length in one byte, which is valid only while
	 * PING_DATA is shorter than 126 bytes.
	 */
	private static final int PING_DATA_LENGTH_MASKED = 128 | WebSocketHelper.PING_DATA.length;
	private static final String SYS_ID = "<empty>";
	/**
	 * Interval in milliseconds used by connections whose destination reports -1 as its own ping
	 * check interval.
	 */
	private static long defaultPingCheckInterval;

	public static final void setDefaultPingCheckInterval(final int newWsPingCheckInterval) {
		// Takes seconds and stores milliseconds, e.g. 60 becomes 60000.
		defaultPingCheckInterval = newWsPingCheckInterval * 1000;
	}

	private static final WSHostnameVerifier hnVerifier = new WSHostnameVerifier();

	private static final String HEADER_SAP_CLIENT = "sap-client: ";

	private static final String HEADER_SAP_LANGUAGE = "sap-language: ";

	/**
	 * SSL socket factories keyed by destination name; a destination without an entry gets a plain
	 * TCP socket in open.
	 */
	private static final Map<String, SSLSocketFactory> socketFactories = new ConcurrentHashMap<>();

	private final WebSocketHelper wsh;

	/**
	 * Base64 key sent in the upgrade request; currentTransformedSecWebSocketKey holds the
	 * Sec-WebSocket-Accept value expected back for it.
	 */
	private String currentSecWebSocketKey;
	private String currentTransformedSecWebSocketKey;

	/**
	 * Time of the last frame I/O; PingResponder only inspects the stream once a full interval has
	 * passed since this time.
	 */
	private long lastIOInteractionTime;

	/**
	 * Read by the thread factory each time the pool creates a thread; if still null then, the
	 * Thread constructor falls back to the creating thread's group.
	 */
	private static ThreadGroup jcoThreadGroup;

	/**
	 * One pool shared by all connections; its threads are daemons, so pending ping checks do not
	 * keep the JVM running.
	 */
	private static final ScheduledExecutorService pingResponders = Executors.newScheduledThreadPool(0,
			new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable r) {
					final Thread t = new Thread(jcoThreadGroup, r, "JCoWSPingResponderThread");
					t.setDaemon(true);
					return t;
				}
			});

	/**
	 * -1 selects defaultPingCheckInterval in getActualPingCheckInterval.
	 */
	private long pingCheckIntervalInMsPerDestination;
	/**
	 * The wrapped main input stream; clearAll sets it to null, which is the signal that stops the
	 * PingResponder chain.
	 */
	private BufferAndCheckByteInputStream inputStreamPingCheck;
	/**
	 * Serializes frame I/O between the RFC caller's thread and the PingResponder thread, so a ping
	 * check never reads bytes from the middle of an RFC frame.
	 */
	private final Object inputStreamPingCheckMutex = new Object();

	public WebSocketClientDriver(RfcIoOpenCntl ioc) {
		super(ioc);
		this.wsh = new WebSocketHelper(this);
	}

	/**
	 * Called before each masked frame is written, so every frame from write, sendClose and
	 * sendPing carries a fresh random mask that wsh.maskData then applies.
	 */
	private void createNewMask() {
		random.nextBytes(wsh.currentMask);
	}

	/**
	 * open connection with socket's information and save them inside act_cntl ;
	 */
	@Override
	public int open(final RfcOptions options) throws RfcException {
		// A new UUID per open identifies this connection in the trace.
		act_cntl.rfc_uuid = GUID.createGUID();
		act_cntl.rfc_uuid_set = true;
		if (act_cntl.trace) {
			Trc.ab_rfctrc("UUID: WebSocket driver open create uuid:" + GUID.toString(act_cntl.rfc_uuid)
					+ JCoRuntime.CRLF);
		}
		act_cntl.signon = true;

		final String server_host = options.getWebSocketHost();
		final int server_port = options.getWebSocketPort();
		// Target for messages and traces, e.g. "host:443".
		act_cntl.target = new StringBuilder(30).append(server_host).append(HEADER_COLON).append(server_port)
				.toString();
		act_cntl.sysid = SYS_ID;
		try {
			final String proxyHost = options.getProxyHost();
			final int proxyPort = options.getProxyPort();
			// Null when no factory was registered for the destination, which leads to a plain
			// socket in both connect paths.
			final SSLSocketFactory sf = socketFactories.get(options.getDestination());
			// The proxy is used only when both a host and a nonzero port are configured.
			if (proxyHost == null || proxyPort == 0) {
				clientSocket = createAndConnectSocket(server_host, server_port, sf);
			} else {
				clientSocket = ProxySocketUtil.createAndConnectProxySocket(proxyHost, proxyPort,
						options.getProxyUser(), options.getProxyPasswd(), server_host, server_port, sf);
			}
			// The connect timeout in seconds, converted to milliseconds, bounds the handshake
			// reads; setDefaultSOTimeout replaces it once the handshake succeeded.
			clientSocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);
			// With trust-all configured the hostname check is skipped; for non-TLS sockets
			// verifyHostName returns true.
			if (!options.isTLSTrustAll() && !verifyHostName(server_host)) {
				throw new RfcException(1, "TLS failure or hostname verification failed, please check the trace.",
						102, 0L, false);
			}
			// Must be set before scheduling, because getActualPingCheckInterval reads it.
			pingCheckIntervalInMsPerDestination = options.getPingCheckInterval();
			// Must run before the PingResponder is scheduled, since PingResponder treats a null
			// inputStreamPingCheck as a closed connection and stops.
			createStreams();
			pingResponders.schedule(new PingResponder(), getActualPingCheckInterval(), TimeUnit.MILLISECONDS);
		} catch (IOException ioe) {
			throw new RfcException(1, "Opening socket to partner failed: " + ioe.getMessage(),
					102, 0L, false, ioe);
		}
		// The handshake holds the mutex so a PingResponder run cannot read from the stream while
		// the upgrade response is being read.
		synchronized (inputStreamPingCheckMutex) {
			try {
				writeUpgradeHandshake(options);
				// Computed only after writeUpgradeHandshake, which generates the key this value is
				// derived from.
				currentTransformedSecWebSocketKey = WebSocketHelper.generateSecWebSocketAccept(currentSecWebSocketKey);
				readAndCheckUpgradeHandshakeFromServer();
			} catch (SocketTimeoutException ste) {
				// clearAll, after the socket is closed, nulls the ping-check stream, which also ends
				// PingResponder.
				closeSocket();
				throw new RfcException(23, new StringBuilder(180)
						.append("Timeout occurred while establishing the connection to an ABAP system. ")
						.append("Remote system accessed via destination ").append(options.getDestination())
						.append(" did not reply within ").append(RfcIoOpenCntl.getClientConnectTimeout())
						.append(" seconds.").toString(), 102, 0L, false);
			} catch (RfcException re) {
				// A protocol-level handshake failure goes through close, which calls
				// WebSocketHelper.closeWS; re-entering the mutex already held by this thread is
				// allowed by Java's reentrant monitors.
				close();
				throw new RfcException(1, "IOError on WebSocket during connect attempt.", 102, 0L,
						false, re);
			} catch (IOException ioe) {
				closeSocket();
				throw new RfcException(1, "IOError on WebSocket during connect attempt.", 102, 0L,
						false, ioe);
			}
			// Counts the handshake as I/O, so the first PingResponder run reschedules itself
			// rather than inspecting the stream.
			lastIOInteractionTime = System.currentTimeMillis();
		}
		if (clientSocket != null) {
			try {
				setDefaultSOTimeout();
			} catch (SocketException se) {
				throw new RfcException(1, "SocketException on WebSocket when resetting socket timeout.",
						102, 0L, false, se);
			}
		}
		return 0;
	}

	private static Socket createAndConnectSocket(final String server_host, final int server_port, final SSLSocketFactory sf)
			throws IOException, SocketException {
		// With a factory the TLS socket connects directly to the server; without one a plain
		// socket is opened.
		return sf == null ? new Socket(server_host, server_port) : sf.createSocket(server_host, server_port);
	}

	private boolean verifyHostName(final String host) {
		if (clientSocket instanceof SSLSocket) {
			// Getting the session starts the TLS handshake if it has not run yet; the verifier
			// then checks the host against that session.
			return hnVerifier.verify(host, ((SSLSocket) clientSocket).getSession());
		}
		return true;
	}

	@Override
	void createStreams() throws IOException {
		// The base streams are built first and then each is wrapped to detect the ping byte; only
		// the main stream is kept in inputStreamPingCheck for PingResponder.
		super.createStreams();
		totalLengthInputStream = inputStreamPingCheck = new BufferAndCheckByteInputStream(totalLengthInputStream, WebSocketHelper.PING,
				clientSocket);
		totalLengthCancelableInputStream = new BufferAndCheckByteInputStream(totalLengthCancelableInputStream, WebSocketHelper.PING,
				clientSocket);
	}

	/**
	 * Writes the HTTP upgrade request of the WebSocket opening handshake.
	 */
	private void writeUpgradeHandshake(final RfcOptions options) throws IOException {
		// Request line and headers separated by CRLF; the helper appends the closing empty line at
		// the end.
		final StringBuilder buf = new StringBuilder(400);
		buf.append(WebSocketHelper.HEADER_GET).append(WebSocketHelper.BLANK).append("/sap/bc/rfc").append(HEADER_HTTP11_BLANK)
				.append(WebSocketHelper.CRLF);
		buf.append(WebSocketHelper.HEADER_HOST).append(options.getWebSocketHost()).append(HEADER_COLON)
				.append(options.getWebSocketPort()).append(WebSocketHelper.CRLF);
		buf.append(WebSocketHelper.HEADER_UPGRADE_WEBSOCKET)
				.append(WebSocketHelper.CRLF);
		buf.append(WebSocketHelper.HEADER_CONNECTION_UPGRADE)
				.append(WebSocketHelper.CRLF);
		currentSecWebSocketKey = createNewSecWebSocketKey();
		buf.append(WebSocketHelper.HEADER_SEC_WEBSOCKET_KEY).append(currentSecWebSocketKey).append(WebSocketHelper.CRLF);
		buf.append(WebSocketHelper.HEADER_SEC_WEBSOCKET_VERSION).append(WebSocketHelper.CRLF);
		// First three characters of the runtime version string; a shorter string would make
		// substring throw.
		final String majorVersion = JCoRuntime.getRuntimeVersion().substring(0, 3);
		buf.append(WebSocketHelper.HEADER_USER_AGENT).append("SAPConnector (JCo/)").append(majorVersion)
				.append(WebSocketHelper.CRLF);
		buf.append(HEADER_SAP_CLIENT).append(options.getClient()).append(WebSocketHelper.CRLF);
		buf.append(HEADER_SAP_LANGUAGE).append(options.getLanguage()).append(WebSocketHelper.CRLF);
		wsh.addProprietaryHeaderFieldsAndFinishTag(buf);
		// One UTF-8 write plus flush, so the complete request has left before the response is
		// read.
		os.write(buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8));
		os.flush();
	}

	private static String createNewSecWebSocketKey() {
		// 16 random bytes encode to a 24-character Base64 key, the size RFC 6455 requires.
		final byte[] data = new byte[16];
		random.nextBytes(data);
		return Codecs.Base64.encode(data);
	}

	/**
	 * Reads the server's upgrade response and checks status line, upgrade headers and the accept key.
	 */
	private void readAndCheckUpgradeHandshakeFromServer() throws RfcException, IOException {
		// The whole response header has to fit into 500 bytes, otherwise the end tag is not found
		// and the handshake fails.
		final byte[] data = new byte[500];
		// interpret only the header
		final boolean endTagNotRead = readMinimalLength(data, WebSocketHelper.minimalUpgradeHandshakeSizeFromServer);

		// Decodes the full buffer including unused trailing zero bytes; only the header lines are
		// checked afterwards.
		final String s_full_data = new String(data, Utf8ByteToCharConverter.UTF_8);
		final String[] s_data = s_full_data.split(WebSocketHelper.LINE_SEPARATOR_PATTERN);

		if (endTagNotRead) {
			throw new RfcException(22, "Handshake failed: end tag not read: " + s_full_data,
					102, 0L, false);
		}
		// Compares the first 12 characters of a line, the length of "HTTP/1.1 101", so either
		// protocol version with status 101 is accepted.
		if (!(wsh.checkHeaderFieldMatches(s_data, 12,
				WebSocketHelper.HEADER_HTTP10_101)
				|| wsh.checkHeaderFieldMatches(s_data, 12,
						WebSocketHelper.HEADER_HTTP11_101))) {
			throw new RfcException(22, "Handshake failed: response code is not given: " + s_full_data,
					102, 0L, false);
		}
		// Each matched line is set to null so later searches skip it; the checkHeaderField methods
		// record the matched line in currentHeaderIndex.
		s_data[wsh.currentHeaderIndex] = null;
		if (!wsh.checkHeaderFieldEquals(s_data,
				WebSocketHelper.HEADER_UPGRADE_WEBSOCKET)) {
			throw new RfcException(22,
					"Handshake failed: response does not contain upgrade WebSocket value: " + s_full_data,
					102, 0L, false);
		}
		s_data[wsh.currentHeaderIndex] = null;
		if (!wsh.checkHeaderFieldEquals(s_data,
				WebSocketHelper.HEADER_CONNECTION_UPGRADE)) {
			throw new RfcException(22,
					"Handshake failed: response does not contain connection upgrade value: " + s_full_data,
					102, 0L, false);
		}
		s_data[wsh.currentHeaderIndex] = null;
		// 22 is the length of "Sec-WebSocket-Accept: ", so the prefix match covers exactly the
		// header name, colon and blank.
		if (!wsh.checkHeaderFieldMatches(s_data, 22,
				WebSocketHelper.HEADER_SEC_WEBSOCKET_ACCECPT)) {
			throw new RfcException(22,
					"Handshake failed: response does not contain Sec-WebSocket-Accept value: " + s_full_data,
					102, 0L, false);
		}
		// The value after that 22-character prefix must equal the expected accept value exactly,
		// including case.
		final String receivedSecWebSocketKey = s_data[wsh.currentHeaderIndex]
				.substring(22);
		if (!receivedSecWebSocketKey.equals(currentTransformedSecWebSocketKey)) {
			throw new RfcException(22,
					new StringBuilder(50).append("Handshake failed: Sec-WebSocket-Key does not match: ")
							.append(currentSecWebSocketKey).append(" | ").append(receivedSecWebSocketKey).toString(),
					102, 0L, false);
		}
	}

	/**
	 * Reads until at least minLength bytes are present and the end tag is found at readOffset, or
	 * the buffer is full; returns true only when the loop ended without seeing the end tag.
	 * Because of short-circuit evaluation, the end-tag test starts only once readOffset reaches
	 * minLength.
	 */
	private final boolean readMinimalLength(final byte[] data, final int minLength) throws IOException, RfcException {
		int readOffset = 0;
		boolean endTagNotRead = true;
		while (readOffset < data.length && (readOffset < minLength || (endTagNotRead = !WebSocketHelper.isEndTag(data, readOffset)))) {
			try {
				final int readBytes = inputStream.read(data, readOffset, data.length - readOffset);
				if (readBytes == -1) {
					throw new RfcException(22,
							new StringBuilder("Handshake failed: end of stream, read: ").append(readOffset)
									.append(" bytes,").append(System.lineSeparator())
									.append(new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8)).toString(),
							102, 0L, false);
				}
				readOffset += readBytes;
			} catch (SocketTimeoutException e) {
				// With partial data the bytes received so far go into the IOException message,
				// which open turns into error 1; with nothing read the SocketTimeoutException
				// propagates and open reports error 23.
				if (readOffset != 0) {
					throw new IOException(
							"Returned server response:" + System.lineSeparator()
									+ new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8),
							e);
				}
				throw e;
			}
		}
		return endTagNotRead;
	}

	@Override
	void clearAll() {
		super.clearAll();
		// Nulling the ping-check stream ends any scheduled PingResponder on its next run.
		inputStreamPingCheck = null;
	}

	/**
	 * Returns whether a pong from the server was received. On connection or IO problems any and all open connection
	 * resources are closed.
	 *
	 * @return whether a pong from the server was received or not.
	 */
	@Override
	public boolean isPartnerReachable() {
		// The whole ping and pong round trip holds the mutex, so no other reader can consume the
		// pong.
		synchronized (inputStreamPingCheckMutex) {
			try {
				sendPing();
				// Only the next frame is examined; any other frame arriving first makes the result
				// false.
				final boolean pongResponse = handleServerPong(WebSocketHelper.PING_DATA);
				lastIOInteractionTime = System.currentTimeMillis();
				return pongResponse;
			} catch (IOException ioe) {
				if (Trace.isOn(1)) {
					Trace.fireTrace(1, "isPartnerReachable: Connection is corrupted", ioe);
				}
				// On an I/O failure the socket is closed directly and state is cleared, with no
				// close frame.
				try {
					clientSocket.close();
				} catch (IOException ioe2) {
					// ignore
				}
				clearAll();
				return false;
			}
		}
	}

	/**
	 * Closes the socket of a connection whose upgrade handshake failed, without a close frame.
	 */
	private void closeSocket() {
		try {
			clientSocket.close();
		} catch (IOException ioe) {
			// ignore
		}
		clearAll();
	}

	@Override
	public boolean handlePong(byte[] recBuffer) {
		// pongs are ignored
		return true;
	}

	/**
	 * Only to be used after {@link #sendPing()}
	 */
	private boolean handleServerPong(final byte[] pingData) throws IOException {
		// The low four bits of the first byte are the opcode; the FIN and RSV bits are not
		// checked.
		final int finRSVOpcode = totalLengthInputStream.read();
		if (((finRSVOpcode) & 0xF) != WebSocketHelper.PONG) {
			if (Trace.isOn(Trace.INFO2)) {
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] Received opcode " + (finRSVOpcode & 0xF)
						+ " does not match while receiving pong");
			}
			return false;
		}
		// Only the 7-bit length field is used and the mask bit is dropped; the payload bytes are
		// compared as received, without unmasking.
		final int payloadLength = totalLengthInputStream.read() & 127;
		if (payloadLength != pingData.length) {
			if (Trace.isOn(Trace.INFO2)) {
				Trace.fireTrace(Trace.INFO2,
						"[JCoRFC] Received pong size " + payloadLength + " has to be the same as ping size " + pingData.length);
			}
			return false;
		}
		final byte[] recBuffer = totalLengthInputStream.read(payloadLength);
		if (!Arrays.equals(pingData, recBuffer)) {
			if (Trace.isOn(Trace.INFO2)) {
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] Received ping data " + Arrays.toString(pingData)
						+ " not equal to pong data " + Arrays.toString(recBuffer));
			}
			return false;
		}
		return true;
	}

	@Override
	public int write(final byte[] buffer, final int payloadlength, final boolean last) {
		try {
			synchronized (inputStreamPingCheckMutex) {
				os.write(WebSocketHelper.BINARY_FRAME_FIN);

				// Length encoding example: 300 bytes gives 254 followed by the two bytes 0x01
				// 0x2C; 70000 bytes gives 255 followed by an eight-byte length.
				if (payloadlength > 65535) {
					os.write(PAYLOAD_LENGTH_64BIT_MASKED);
					os.write(RfcUtilities.longAsByteArray(payloadlength));
				} else if (payloadlength >= WebSocketHelper.PAYLOAD_LENGTH_16BIT) {
					os.write(PAYLOAD_LENGTH_16BIT_MASKED);
					os.write(RfcUtilities.shortAsByteArray(payloadlength));
				} else {
					// Short payloads carry their length in the same byte as the mask bit, e.g. 100
					// gives 0xE4.
					os.write(0x80 | payloadlength);
				}
				// The mask must precede the masked payload on the wire.
				createNewMask();
				os.write(wsh.currentMask);
				wsh.maskData(buffer, payloadlength);
				os.write(buffer, 0, payloadlength);
				os.flush();
				lastIOInteractionTime = System.currentTimeMillis();
			}
			return 0;
		} catch (IOException ioe) {
			setMessage("WebSocketClientDriver write failed: " + ioe);
			return 5;
		}
	}

	@Override
	int internalRead(final TotalLengthInputStream is, final byte[] buffer, final int[] bytes_read) {
		bytes_read[0] = 0;
		int rc;
		// The mutex is held across all helper calls of one read, so PingResponder cannot
		// interleave; every helper call refreshes lastIOInteractionTime, whatever its result.
		synchronized (inputStreamPingCheckMutex) {
			do {
				rc = wsh.internalReadWS(is, buffer, bytes_read);
				lastIOInteractionTime = System.currentTimeMillis();
			} while (rc == 37);
			if (rc == 17) {
				rc = 14;
			}
		}
		return rc;
	}

	/*
	 * Sends a masked close frame without payload.
	 */
	@Override
	public void sendClose() throws IOException {
		// If the streams were never created, nothing is sent, but the helper still records that
		// close was sent.
		if (os != null) {
			os.write(WebSocketHelper.CLOSE_FIN);
			// close packet is always 0 length and masked.
			os.write(0x80);
			createNewMask();
			os.write(wsh.currentMask);
			os.flush();
		}
		wsh.sentClose = true;
	}

	@Override
	public void close() {
		// A connection that never got a socket has nothing to close.
		if (clientSocket == null) {
			return;
		}
		synchronized (inputStreamPingCheckMutex) {
			wsh.closeWS();
		}
	}

	/**
	 * Answers a received ping with a masked pong carrying the same data.
	 */
	@Override
	public void sendPong(final byte[] recBuffer) throws IOException {
		// The single length byte requires recBuffer to be shorter than 126 bytes.
		os.write(WebSocketHelper.PONG_FIN);
		// Payload length in the low seven bits with the mask bit set, e.g. 4 bytes give 0x84; the
		// received data is masked in place before being sent back.
		os.write(0x80 | recBuffer.length);
		os.write(wsh.currentMask);
		wsh.maskData(recBuffer, recBuffer.length);
		os.write(recBuffer);
		os.flush();
	}

	private void sendPing() throws IOException {
		os.write(WebSocketHelper.PING_FIN);
		// The fixed length of the used ping message is known.
		os.write(PING_DATA_LENGTH_MASKED);
		createNewMask();
		os.write(wsh.currentMask);
		// Masks a copy, so the shared PING_DATA stays unmasked for the comparison in
		// handleServerPong.
		final byte[] ping_data = WebSocketHelper.PING_DATA.clone();
		wsh.maskData(ping_data, WebSocketHelper.PING_DATA.length);
		os.write(ping_data);
		os.flush();
	}

	/**
	 * Handles pings of the server on the stream once no IO interaction happened within the ping check interval, and
	 * reschedules itself while the stream is open.
	 */
	private final class PingResponder implements Runnable {
		@Override
		public void run() {
			// After clearAll the task returns without rescheduling, which ends the chain for this
			// connection.
			if (inputStreamPingCheck == null) {
				// nothing to check, we are closed
				return;
			}
			// Example: last I/O at 1000 ms with a 60000 ms interval gives 61000; at now = 30000
			// the next run is scheduled in 31000 ms.
			final long newExecutionTimeAccordingToLastIO = lastIOInteractionTime + getActualPingCheckInterval();
			final long now = System.currentTimeMillis();
			if (newExecutionTimeAccordingToLastIO > now) {
				// There was some interaction in the last interval, so check again later.
				pingResponders.schedule(this, newExecutionTimeAccordingToLastIO - now, TimeUnit.MILLISECONDS);
				return;
			}
			try {
				synchronized (inputStreamPingCheckMutex) {
					// Rechecked under the mutex because the connection may have been closed while
					// waiting for the lock. Only when the stream reports the ping byte next are
					// the length byte and payload read, and the helper answers the ping.
					if (inputStreamPingCheck != null && inputStreamPingCheck.isTestByteOnStream()) {
						final int maskAndPayloadlength = totalLengthInputStream.read();
						final boolean isMasked = wsh.readIfMasked(totalLengthInputStream, maskAndPayloadlength);
						wsh.handlePing(totalLengthInputStream, maskAndPayloadlength & 127, isMasked);
					}
				}
				// If the connection closed meanwhile, the task is not rescheduled.
				if (inputStreamPingCheck != null) {
					lastIOInteractionTime = System.currentTimeMillis();
					pingResponders.schedule(this, getActualPingCheckInterval(), TimeUnit.MILLISECONDS);
				}
			} catch (IOException e) {
				if (Trace.isOn(1)) {
					Trace.fireTrace(1, "[JCoRFC] PingResponder failed", e);
				}
			}
		}
	}

	private long getActualPingCheckInterval() {
		// Example: a destination value of -1 with a default of 60000 yields 60000; any other value
		// is used as given.
		return pingCheckIntervalInMsPerDestination == -1L ? defaultPingCheckInterval : pingCheckIntervalInMsPerDestination;
	}

	/**
	 * Registers the socket factory used for connections to the system addressed by the given destination.
	 *
	 * @param destination
	 *            to which this factory is related.
	 * @param factory
	 *            used to create the socket for connections to the system addressed by the given destination.
	 */
	public static void setSSLSocketFactory(final String destination, final SSLSocketFactory factory) {
		// A later call for the same destination replaces the factory; ConcurrentHashMap rejects a
		// null destination or factory with a NullPointerException.
		socketFactories.put(destination, factory);
	}

	/**
	 * Sets for initialization only. Required because {@link PingResponder} uses the JCoThreadGroup.
	 *
	 * @param jcoThreadGroup
	 *            used for the {@link PingResponder}
	 */
	public static void setThreadGroup(final ThreadGroup jcoThreadGroup) {
		// Only the first call takes effect; later calls are ignored.
		if (WebSocketClientDriver.jcoThreadGroup == null) {
			WebSocketClientDriver.jcoThreadGroup = jcoThreadGroup;
		}
	}

	/**
	 * Opens a tunnel through an HTTP proxy with a CONNECT request and, when a factory is given,
	 * layers TLS over the tunnelled socket.
	 */
	private final static class ProxySocketUtil {
		private static final String CONNECT = "CONNECT ";
		private static final String PROXY_BASIC = "Proxy-authorization: Basic ";
		private static final String HEADER_HTTP11_2xx = "HTTP/1.1 2";
		private static final String HEADER_HTTP10_2xx = "HTTP/1.0 2";

		/**
		 * <b>Strict opening order:</b> 1. create plain socket, 2. connected proxy, 3. create TLS socket. Socket is
		 * closed on any failure.
		 */
		private static Socket createAndConnectProxySocket(final String proxyHost, final int proxyPort, final String proxyUser,
				final byte[] proxyPasswd, final String host, final int port, final SSLSocketFactory sf)
				throws IOException, RfcException {
			Socket proxySocket = new Socket(proxyHost, proxyPort);
			try {
				proxySocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);
				sendCONNECTHandshake(host, port, proxyUser, proxyPasswd,
						new BufferedOutputStream(proxySocket.getOutputStream(), 32768));
				readCONNECTResponse(proxySocket.getInputStream());
				if (sf != null) {
					// Layers TLS over the connected tunnel with autoClose true, so closing the TLS
					// socket also closes the proxy socket.
					proxySocket = sf.createSocket(proxySocket, host, port, true);
				}
				return proxySocket;
			} catch (RfcException | IOException e) {
				try {
					proxySocket.close();
				} catch (IOException e1) {
					// ignore, we rethrow our exception
				}
				// The original exception is rethrown after the socket is closed.
				throw e;
			}
		}

		/**
		 * Must be done synchronously over the streams.
		 */
		private static void sendCONNECTHandshake(final String host, final int port, final String proxyUser,
				final byte[] proxyPasswd, final OutputStream os) throws IOException {
			// Example start of the request: "CONNECT host:443 HTTP/1.1" followed by "Host: host".
			final StringBuilder buf = new StringBuilder(256).append(CONNECT).append(host).append(HEADER_COLON)
					.append(port).append(HEADER_HTTP11_BLANK).append(WebSocketHelper.CRLF);
			buf.append(WebSocketHelper.HEADER_HOST).append(host).append(WebSocketHelper.CRLF);
			// position of the credentials, so that they are kept out of the trace
			int credentialsStart = -1;
			int credentialsEnd = -1;
			if (proxyUser != null && proxyPasswd != null) {
				buf.append(PROXY_BASIC);
				try {
					// Works on a copy so the caller's stored password array is left unchanged.
					final byte[] encryptedPW = proxyPasswd.clone();
					encryptedPW[6] ^= 0xffffffff;
					final String userPW = new StringBuilder(80).append(proxyUser).append(HEADER_COLON)
							.append(Codecs.AES.decryptAsString(encryptedPW, (SecretKey) GUID.getProcessID())).toString();
					// The offsets enclose only the Base64 credentials, which the trace replaces
					// later.
					credentialsStart = buf.length();
					buf.append(Codecs.Base64.encode(userPW.getBytes(Utf8ByteToCharConverter.UTF_8)));
					credentialsEnd = buf.length();
				} catch (final Throwable th) {
					// Every failure, runtime errors included, becomes an RfcIoException carrying
					// only the text of the cause.
					throw new RfcIoException(3,
							"Password decryption failed: " + th.toString());
				}
				buf.append(WebSocketHelper.CRLF);
			}
			// The empty line terminates the request headers.
			buf.append(WebSocketHelper.CRLF);
			os.write(buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8));
			os.flush();
			if (Trace.isOn(Trace.PATH)) {
				// Masks a copy of the request, so the trace shows asterisks while the request sent
				// to the proxy is unchanged.
				final StringBuilder traced = new StringBuilder(buf);
				if (credentialsStart >= 0) {
					traced.replace(credentialsStart, credentialsEnd, "********");
				}
				Trace.fireTrace(Trace.PATH, "Sent CONNECT Handshake: " + traced);
			}
		}

		private static void readCONNECTResponse(final InputStream is) throws IOException, RfcException {
			// checks http status
			final byte[] data = new byte[500];
			int readOffset = 0;
			boolean endTagNotRead = true;
			// At least 9 bytes must be read before the end-tag test starts.
			while (readOffset < data.length
					&& (readOffset < 9 || (endTagNotRead = !WebSocketHelper.isEndTag(data,
							readOffset)))) {
				final int readBytes = is.read(data, readOffset, data.length - readOffset);
				if (readBytes == -1) {
					throw new RfcException(22,
							"Proxy-Handshake failed: end of stream, read: " + readOffset + " bytes, "
									+ new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8),
							102, 0L, false);
				}
				readOffset += readBytes;
			}
			// The first 10 bytes, e.g. "HTTP/1.1 2", form a prefix that matches any 2xx status.
			final String sdata = new String(data, 0, 10,
					Utf8ByteToCharConverter.UTF_8);
			if (endTagNotRead) {
				throw new RfcException(22, "Proxy-Handshake failed: end tag not read: " + sdata,
						102, 0L, false);
			}
			// The comparison ignores case and accepts HTTP/1.0 as well as HTTP/1.1.
			if (!sdata.equalsIgnoreCase(HEADER_HTTP10_2xx) && !sdata.equalsIgnoreCase(HEADER_HTTP11_2xx)) {
				throw new RfcException(22,
						"Proxy-Handshake failed: response does not return a 2xx value: "
								+ new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8),
						102, 0L, false);
			}
		}
	}

	@Override
	public int accept(RfcAcceptInfo acceptInfo) {
		// only available for server implementation:
		throw new UnsupportedOperationException("accept only available for server");
	}

	@Override
	public final void info(final byte[] info) {
		// only for server
	}
}
