/*
 * Runs the server side of an RFC connection over WebSocket on a channel that has already been
 * accepted. accept waits until the asynchronously read upgrade request is in the accept info,
 * checks its request line and headers in a fixed order, and answers with a 101 response or with an
 * HTTP error before closing. After that, write sends binary frames, and reads go through the
 * helper, which is asked again while it returns code 37. A read timeout sends a ping and switches
 * to the pong timeout, and handlePong restores the read timeout. The ping state lives in the
 * accept info, and the helper holds the header cursor and the close flags.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;
import com.sap.conn.rfc.driver.input.TotalLengthOutputStreamNIO;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

final public class WebSocketServerDriver extends ServerSocketDriver
{
  // Constants.
  private final static String HEADER_SWITCHING_PROTOCOLS = "Switching Protocols";

  // Members.
  private final WebSocketHelper wsh;

  public WebSocketServerDriver(RfcIoOpenCntl iocntl)
  {
    super(iocntl);
    // The helper gets this driver; the handshake code reads its currentHeaderIndex cursor, and the
    // close and listen code set its sentClose and initialReadRequest flags.
    wsh = new WebSocketHelper(this);
  }

  @Override
  public int accept(RfcAcceptInfo acceptInfo)
  {
    // Returns 0 on success and 102 for any Throwable raised while checking the handshake. It
    // returns 108 only when the accept info is not a WebSocket one. The streams must exist before
    // the handshake, because handshake replies are written to os.
    try {
      if (acceptInfo instanceof RfcWebSocketAcceptInfo) {
        this.acceptInfo = (RfcWebSocketAcceptInfo) acceptInfo;
        createStreams();
        readAndCheckUpgradeHandshakeFromClient();
        final AsynchronousSocketChannel clientChannel = this.acceptInfo.getClientChannel();
        // A wrapper is unwrapped so the TLS check sees the inner channel; a client certificate is
        // stored only for TLS channels.
        if (clientChannel instanceof SocketChannelWrapperNIO) {
          storeX509CertIfGiven(((SocketChannelWrapperNIO) clientChannel).getClientChannel());
        } else {
          storeX509CertIfGiven(clientChannel);
        }
        ((TotalLengthInputStreamNIO) totalLengthInputStream).startReadingAsync();
        return 0;
      }
    } catch (Throwable  e) {
      setMessageTRC(String.format("%s during WebSocket handshake, msg: %s", e.getClass().getSimpleName(), e.getMessage()));
      return 102;
    }
    Trace.fireTraceCritical("never should reach WebSocketServerDriver.accept with RFC_ERROR_INTERNAL", true);
    return 108;
  }

  private void storeX509CertIfGiven(AsynchronousSocketChannel clientChannel)
  {
    if (clientChannel instanceof TLSSocketChannelWrapperNIO) {
      this.act_cntl.setX509Certificate(((TLSSocketChannelWrapperNIO) clientChannel).getX509Certificate());
    }
  }

  private void readAndCheckUpgradeHandshakeFromClient() throws Throwable
  {
    final RfcWebSocketAcceptInfo ws_acceptInfo = (RfcWebSocketAcceptInfo) acceptInfo;
    // Wait asynchronously from server for getting the Upgrade handshake.
    while ((!ws_acceptInfo.isSuccessfullyReadHandshake()) && ws_acceptInfo.getOccuredException() == null) {
      // Polls every 100 ms with no upper bound here; the loop ends only when the asynchronous
      // reader flags the handshake as read or records an exception.
      Thread.sleep(100L);
    }
    if (ws_acceptInfo.getOccuredException() != null) {
      // The reader's exception is rethrown as is, and accept turns it into return code 102.
      throw ws_acceptInfo.getOccuredException();
    }
    final String s_full_data = new String(ws_acceptInfo.getHandshakeBuffer(), Utf8ByteToCharConverter.UTF_8);
    final String[] s_data = s_full_data.split(WebSocketHelper.LINE_SEPARATOR_PATTERN);
    if (ws_acceptInfo.isEndTagNotRead()) {
      sendHTTPFailureResponse(400, "Bad Request");
      throw new RfcException(22, "Handshake failed: end tag not read: " + s_full_data, 102, 0L, false);
    }
    // A successful match leaves wsh.currentHeaderIndex on the matched line, and the following
    // steps read that line through it.
    if (!wsh.checkHeaderFieldMatches(s_data, 3, WebSocketHelper.HEADER_GET)) {
      sendHTTPFailureResponse(405, "Method Not Allowed");
      throw new RfcException(22, "Handshake failed: not a GET request: " + s_full_data, 102, 0L, false);
    }
    String currentField = s_data[wsh.currentHeaderIndex];
    // Check a valid resource name.
    if (currentField.startsWith("/sap/bc/rfc", 4)) {
      // The offset 4 skips "GET ". For "GET /sap/bc/rfc HTTP/1.1" the suffix index is 15, which
      // holds ' ', so the name is valid; "GET /sap/bc/rfc?x=1" is valid too, but "GET
      // /sap/bc/rfcx" and a line ending right after the name get 404.
      final int startingSuffixIndex = 4 + "/sap/bc/rfc".length();
      if (currentField.length() != startingSuffixIndex) { // a suffix must follow the resource
        final char suffix = currentField.charAt(startingSuffixIndex);
        if (suffix == ' ' || suffix == '?' || suffix == '#') {
          // valid
        } else {
          failedResourceName(s_full_data);
        }
      } else {
        failedResourceName(s_full_data);
      }
    } else {
      failedResourceName(s_full_data);
    }
    boolean isHTTP10 = false;
    currentField = s_data[wsh.currentHeaderIndex];
    // The version comes from the end of the request line; HTTP/1.0 is remembered so the 101 status
    // line uses the same version.
    if (currentField.endsWith(WebSocketHelper.HEADER_HTTP10)) {
      isHTTP10 = true;
    } else if (!currentField.endsWith(WebSocketHelper.HEADER_HTTP11)) {
      sendHTTPFailureResponse(505, "HTTP Version not supported");
      throw new RfcException(22, "Handshake failed: HTTP Version not supported: " + s_full_data, 102, 0L, false);
    }
    // Continue with headers
    s_data[wsh.currentHeaderIndex] = null;
    // Each matched line is set to null before the next lookup. Host is required; only the trace
    // check below looks at its value.
    if (!wsh.checkHeaderFieldStartsWith(s_data, WebSocketHelper.HEADER_HOST)) {
      sendHTTPFailureResponse(400, "Bad Request");
      throw new RfcException(22, "Handshake failed: response does not contain host header: " + s_full_data, 102, 0L, false);
    }
    // Extra check when trace is switched on.
    if (act_cntl.trace) {
      // substring(6) drops "Host: "; a name that is not part of the local canonical name is only
      // traced and does not fail the handshake.
      final String givenHostName = s_data[wsh.currentHeaderIndex].substring(6);
      final String localHostName = InetAddress.getLocalHost().getCanonicalHostName();
      if (!localHostName.contains(givenHostName)) {
        Trc.ab_rfctrc("Given host name " + givenHostName + " not part of " + localHostName);
      }
    }
    s_data[wsh.currentHeaderIndex] = null;
    // User-Agent is optional; every other header checked here fails the handshake when missing,
    // with 400 for Host and 426 for the rest.
    if (wsh.checkHeaderFieldStartsWith(s_data, WebSocketHelper.HEADER_USER_AGENT)) {
      s_data[wsh.currentHeaderIndex] = null;
    }
    if (!wsh.checkHeaderFieldEquals(s_data, WebSocketHelper.HEADER_UPGRADE_WEBSOCKET)) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(22, "Handshake failed: response does not contain upgrade WebSocket value: " + s_full_data, 102, 0L, false);
    }
    s_data[wsh.currentHeaderIndex] = null;
    if (!wsh.checkHeaderFieldEquals(s_data, WebSocketHelper.HEADER_CONNECTION_UPGRADE)) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(22, "Handshake failed: response does not contain connection upgrade value: " + s_full_data, 102, 0L, false);
    }
    s_data[wsh.currentHeaderIndex] = null;
    if (!wsh.checkHeaderFieldEquals(s_data, WebSocketHelper.HEADER_SEC_WEBSOCKET_VERSION)) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(22, "Handshake failed: response does not contain WebSocket version value: " + s_full_data, 102, 0L, false);
    }
    s_data[wsh.currentHeaderIndex] = null;
    // The offset 19 is the length of "Sec-WebSocket-Key: "; the text after it is the key that the
    // accept value below is computed from.
    if (!wsh.checkHeaderFieldMatches(s_data, 19, WebSocketHelper.HEADER_SEC_WEBSOCKET_KEY)) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(22, "Handshake failed: response does not contain Sec-WebSocket-Key value: " + s_full_data, 102, 0L, false);
    }
    // Everything correct, send upgrade to client.
    final String secWebSocketAccept = WebSocketHelper.generateSecWebSocketAccept(s_data[wsh.currentHeaderIndex].substring(19));
    final StringBuilder buf = new StringBuilder(129)
    .append(isHTTP10 ? WebSocketHelper.HEADER_HTTP10_101 : WebSocketHelper.HEADER_HTTP11_101).append(' ')
    .append(HEADER_SWITCHING_PROTOCOLS).append(WebSocketHelper.CRLF);
    buf.append("Upgrade: ").append("websocket").append(WebSocketHelper.CRLF);
    buf.append("Connection: ").append("Upgrade").append(WebSocketHelper.CRLF);
    buf.append(WebSocketHelper.HEADER_SEC_WEBSOCKET_ACCECPT);
    buf.append(secWebSocketAccept).append(WebSocketHelper.CRLF);
    // The helper appends further header fields and the end tag; the reply is written only once it
    // is complete.
    wsh.addProprietaryHeaderFieldsAndFinishTag(buf);
    os.write(buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8));
    os.flush();
  }

  private void failedResourceName(String s_full_data) throws IOException, RfcException
  {
    // Always throws after the 404 reply, so the callers above never go on after a failed resource
    // check.
    sendHTTPFailureResponse(404, "Not Found");
    throw new RfcException(22, "Handshake failed: not a valid resource: " + s_full_data, 102, 0L, false);
  }

  private void sendHTTPFailureResponse(int statusCode, String message) throws IOException
  {
    // Error replies always use the HTTP/1.1 status line, even for an HTTP/1.0 request. They carry
    // no headers, and the helper closes everything after the flush.
    final StringBuilder buf = new StringBuilder(35).append(WebSocketHelper.HEADER_HTTP11).append(' ')
    .append(statusCode).append(' ').append(message).append(WebSocketHelper.CRLF).append(WebSocketHelper.CRLF);
    os.write(buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8));
    os.flush();
    wsh.closeAll();
  }

  @Override
  public boolean isPartnerReachable()
  {
    // True only means a ping was sent, not that a pong arrived. The pong timeout set here stays in
    // force until handlePong restores the read timeout.
    if (((RfcWebSocketAcceptInfo) acceptInfo).isWaitingForPong()) { // Two concurrent pings not possible.
      return false;
    }
    try {
      sendPing();
      totalLengthInputStream.setTimeout(((RfcWebSocketAcceptInfo) acceptInfo).getPongTimeout(), TimeUnit.MILLISECONDS);
      ((RfcWebSocketAcceptInfo) acceptInfo).setWaitForPong(true);
      return true;
    } catch (IOException  ioe) {
      if (Trace.isOn(1)) {
        Trace.fireTrace(1, "isPartnerReachable: Connection is corrupted", ioe);
      }
      try {
        // On a failed send the socket is closed and the driver state cleared, so the caller
        // receives false and must not reuse the connection.
        clientSocket.close();
      } catch (IOException  ioe1) {
        // ignore
      }
      clearAll();
      return false;
    }
  }

  private void sendPing() throws IOException
  {
    // A ping frame is the ping header byte, one length byte and the fixed ping payload.
    os.write(WebSocketHelper.PING_FIN);
    os.write(WebSocketHelper.PING_DATA.length);
    os.write(WebSocketHelper.PING_DATA);
    os.flush();
  }

  @Override
  public boolean handlePong(byte[] recBuffer)
  {                                       
    // A pong that was not asked for is accepted and changes nothing.
    if (!((RfcWebSocketAcceptInfo) acceptInfo).isWaitingForPong()) { // Not waiting for pong
      return true;
    }
    // Reset for normal operation.
    ((RfcWebSocketAcceptInfo) acceptInfo).setWaitForPong(false);
    // The normal read timeout is restored before the payload is compared, so a mismatching pong
    // also leaves the ping state reset.
    totalLengthInputStream.setTimeout(acceptInfo.getReadTimeout(), TimeUnit.MILLISECONDS);
    if (!Arrays.equals(WebSocketHelper.PING_DATA, recBuffer)) {
      setMessageTRC("received ping data " + Arrays.toString(WebSocketHelper.PING_DATA) + " not equal to pong data " + Arrays.toString(recBuffer));
      return false; // Connection is corrupt, should be closed.
    } else {
      return true;
    }
  }

  @Override
  public void sendPong(byte[] recBuffer) throws IOException
  {
    // A pong echoes the received payload unchanged, after one length byte.
    os.write(WebSocketHelper.PONG_FIN);
    os.write(recBuffer.length);
    os.write(recBuffer);
    os.flush();
  }

  @Override
  public void sendClose() throws IOException
  {
    os.write(WebSocketHelper.CLOSE_FIN);
    // The close frame has an empty payload; sentClose records for the helper that this side has
    // already sent its close.
    os.write(0);
    os.flush();
    wsh.sentClose = true;
  }

  @Override
  public void info(byte[] info)
  {
  }

  @Override
  public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout)
  {
    // The flag marks reads done inside listen and is cleared in finally, so it is reset even when
    // listen throws.
    wsh.initialReadRequest = true;
    try {
      return super.listen(buffer, buffersize, bytes_read, timeout);
    } finally {
      wsh.initialReadRequest = false;
    }
  }

  @Override
  public int read(byte[] buffer, int buffersize, int[] bytes_read)
  {
    int rc;
    boolean timeoutOccured;
    do {
      rc = super.read(buffer, buffersize, bytes_read);
    } while ((timeoutOccured = rc == 17) && isPartnerReachable());
    return timeoutOccured ? 14 : rc;
  }

  @Override
  int internalRead(TotalLengthInputStream is, byte buffer[], int[] bytes_read)
  {
    bytes_read[0] = 0;
    int rc;
    do {
      rc = wsh.internalReadWS(is, buffer, bytes_read);
    } while (rc == 37); // repeat while ping frames are received
    return rc;
  }

  @Override
  public int write(byte[] buffer, int payloadlength, boolean last)
  {
    try {
      // Frames are never split: the whole payload goes into one binary frame with its length in
      // front.
      os.write(WebSocketHelper.BINARY_FRAME_FIN); // Only binary frames will be used.
      // Unsigned payload length from 2 bytes or 8 bytes will be used.
      if (payloadlength > 65535) {
        os.write(WebSocketHelper.PAYLOAD_LENGTH_64BIT);
        os.write(RfcUtilities.longAsByteArray(payloadlength));
      } else if (payloadlength >= WebSocketHelper.PAYLOAD_LENGTH_16BIT) {
        os.write(WebSocketHelper.PAYLOAD_LENGTH_16BIT);
        os.write(RfcUtilities.shortAsByteArray(payloadlength));
      } else {
        os.write(payloadlength);
      }
      os.write(buffer, 0, payloadlength);
      os.flush();
      return 0;
    } catch (IOException  ioe) {
      setMessage("WebSocketServerDriver write failed: " + ioe);
      // Any write failure is reported as return code 5, with the exception text kept as the
      // message.
      return 5;
    }
  }

  @Override
  public void close()
  {
    // A null socket means close already ran, so calling it twice does nothing.
    if (clientSocket == null) {
      return; // already closed
    }
    // Both stream timeouts are cut to one second before the helper runs the WebSocket close.
    totalLengthInputStream.setTimeout(1, TimeUnit.SECONDS);
    ((TotalLengthOutputStreamNIO) os).setTimeout(1, TimeUnit.SECONDS);
    wsh.closeWS();
  }

  @Override
  public int open(RfcOptions options) throws RfcException
  {
    // Server connections are set up only through accept, so open always throws.
    throw new UnsupportedOperationException("not needed for server");
  }
}
