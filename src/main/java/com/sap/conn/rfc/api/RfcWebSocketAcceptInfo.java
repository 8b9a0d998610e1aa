/*
 * Holds per-connection WebSocket settings and reads the client's upgrade handshake asynchronously.
 * startReadingHandshake issues a read whose completion handler keeps reading into one 4000-byte
 * buffer, carrying the running byte count as the attachment, until the buffer is full or at least
 * 123 bytes including an end tag have arrived. The outcome lands in fields that callers read
 * afterwards through the getters: the success flag, the buffer, the end-tag flag or the exception.
 * Ping and pong settings arrive in seconds and are kept in milliseconds; the read timeout is the
 * ping period and the write timeout adds the pong timeout.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.exceptions.RfcException;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class to pass web socket parameters to internal socket implementations
 */
public final class RfcWebSocketAcceptInfo extends SocketAcceptInfo {

	private static final int minimalUpgradeHandshakeSizeFromClient = 123;

	static private int defaultPingPeriod;

	static private int defaultPongTimeout;

	private int ping_period;
	private int pong_timeout;
	private boolean waitForPong = false;

	private CompletionHandler<Integer, Integer> readMinimalLengthHandler;
	private ByteBuffer handshakeBuffer;
	private boolean endTagNotRead;
	private boolean successfullyReadHandshake;
	private Throwable occuredException;

	public RfcWebSocketAcceptInfo(AsynchronousSocketChannel clientChannel) {
		super(clientChannel);
	}

	@Override
	public void checkParameters() throws RfcException {
		// do nothing
	}

	@Override
	public int getConnectionType() {
		// web socket connection type
		return 7;
	}

	public void startReadingHandshake() {
		// A second call is traced as critical and leaves the first read untouched.
		if (handshakeBuffer != null) {
			Trace.fireTraceCritical("[JCoRFC] Can not read ws handshake twice!", true);
			return;
		}
		handshakeBuffer = ByteBuffer.allocate(4000); // 4000 bytes
		successfullyReadHandshake = false;

		readMinimalLengthHandler = new CompletionHandler<Integer, Integer>() {
			/*
			 * offset - bytes read so far, readBytes - bytes read by this call
			 */
			@Override
			public void completed(Integer readBytes, Integer offset) {
				// End of stream: records the bytes received so far as UTF-8 text and leaves the
				// success flag false.
				if (readBytes == -1) {
					occuredException = new RfcException(22,
							"Handshake failed: end of stream, read: " + offset + " bytes," + System.lineSeparator() +
									new String(handshakeBuffer.array(), 0, offset, Utf8ByteToCharConverter.UTF_8),
							102, 0L, false);
					return;
				} else {
					offset += readBytes;
					// read at least 123 bytes
					if (handshakeBuffer.hasRemaining() &&
							(offset < minimalUpgradeHandshakeSizeFromClient
							|| (endTagNotRead = !WebSocketHelper.isEndTag(handshakeBuffer.array(), offset)))) {
						getClientChannel().read(
								handshakeBuffer, getReadTimeout(),
								TimeUnit.MILLISECONDS, offset, readMinimalLengthHandler);
						return;
					}
				}
				successfullyReadHandshake = true;
			}

			@Override
			public void failed(Throwable e, Integer attachment) {
				// A timeout after some bytes wraps the partial response into the message; with
				// nothing read the original exception is kept.
				if (e instanceof TimeoutException && attachment.intValue() != 0) {
					occuredException = new TimeoutException("Returned server response so far:" + System.lineSeparator() + new String(handshakeBuffer.array(),
							0, attachment.intValue(), Utf8ByteToCharConverter.UTF_8));
				} else {
					occuredException = e;
				}
			}
		};
		// keep websocket timeout for reading handshake
		getClientChannel().read(
				handshakeBuffer, getReadTimeout(), TimeUnit.MILLISECONDS, 0, readMinimalLengthHandler);

	}

	public Throwable getOccuredException() {
		return occuredException;
	}

	public boolean isSuccessfullyReadHandshake() {
		return successfullyReadHandshake;
	}

	public byte[] getHandshakeBuffer() {
		return handshakeBuffer.array();
	}

	public boolean isEndTagNotRead() {
		return endTagNotRead;
	}

	@Override
	public void setProperties(Properties props) {
		super.setProperties(props);

		String value = props.getProperty("jco.server.ws_ping_period");
		if (value != null) {
			// Example: a value of 30 gives a 30000 ms ping period, and with a pong timeout of 10
			// the write timeout is 40000 ms.
			ping_period = Integer.parseInt(value) * 1000;
		} else {
			ping_period = defaultPingPeriod;
		}

		value = props.getProperty("jco.server.ws_pong_timeout");
		if (value != null) {
			pong_timeout = Integer.parseInt(value) * 1000;
		} else {
			pong_timeout = defaultPongTimeout;
		}
	}

	@Override
	public int getReadTimeout() {
		return ping_period;
	}

	@Override
	public int getWriteTimeout() {
		return ping_period + pong_timeout;
	}

	public int getPongTimeout() {
		return pong_timeout;
	}

	public boolean isWaitingForPong() {
		return waitForPong;
	}

	public void setWaitForPong(boolean waitForPong) {
		this.waitForPong = waitForPong;
	}

	/**
	 * These defaults apply only to instances whose setProperties runs later and finds the key
	 * missing.
	 */
	public static void setDefaultWSPingPongParams(int newWsPingPeriod, int newWsPongTimeout) {
		RfcWebSocketAcceptInfo.defaultPingPeriod = newWsPingPeriod * 1000;
		RfcWebSocketAcceptInfo.defaultPongTimeout = newWsPongTimeout * 1000;
	}

	public static int getDefaultPingPeriod() {
		return defaultPingPeriod;
	}

	public static int getDefaultPongTimeout() {
		return defaultPongTimeout;
	}
}
