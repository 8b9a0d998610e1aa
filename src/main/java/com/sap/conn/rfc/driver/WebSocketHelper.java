/*
 * Implements the WebSocket side of a socket driver: it builds and checks the HTTP upgrade
 * handshake, decodes incoming frames, answers pings, unmasks payloads and runs the close sequence.
 * Handshake code builds the request with addProprietaryHeaderFieldsAndFinishTag, checks response
 * lines with the checkHeaderField methods and verifies the accept key with
 * generateSecWebSocketAccept. After the upgrade, internalReadWS reads one frame per call from a
 * TotalLengthInputStream and hands data payloads to the caller's buffer. Control frames go back to
 * the owning AbstractSocketDriver through sendPong, handlePong and sendClose. The mask bytes, the
 * last matched header index and the close flags are instance state shared across these calls, so
 * one helper serves one driver.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public final class WebSocketHelper {

    private static final int CLOSE = 8;
    static final int PING = 9;
    static final int PONG = 10;
    private static final int BINARY_FRAME = 2;
    /**
     * Setting the FIN bit 0x80 on an opcode gives the complete first header byte, e.g. PING 9
     * becomes 0x89 and BINARY_FRAME 2 becomes 0x82.
     */
    static final int CLOSE_FIN = CLOSE | 0x80;
    static final int PING_FIN = PING | 0x80;
    static final int PONG_FIN = PONG | 0x80;
    static final int BINARY_FRAME_FIN = BINARY_FRAME | 0x80;
    static final String CRLF = "\r\n";
    static final String HEADER_GET = "GET";
    static final String HEADER_HTTP10 = "HTTP/1.0";
    static final String HEADER_HTTP11 = "HTTP/1.1";
    static final String HEADER_HTTP10_101 = HEADER_HTTP10 + " 101";
    static final String HEADER_HTTP11_101 = HEADER_HTTP11 + " 101";
    static final String BLANK = " ";
    static final String HEADER_HOST = "Host: ";
    static final String HEADER_UPGRADE_WEBSOCKET = "Upgrade: websocket";
    static final String HEADER_CONNECTION_UPGRADE = "Connection: Upgrade";
    static final String HEADER_SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key: ";
    private static final String WEBSOCKET_ID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final String SHA1 = "SHA1";
    static final String HEADER_SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version: 13";
    static final String HEADER_SEC_WEBSOCKET_ACCECPT = "Sec-WebSocket-Accept: ";
    static final String HEADER_USER_AGENT = "user-agent: ";
    private static final String HEADER_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol: rfc.sap.com";
    private static final String HEADER_RFC_OPTIONS_DELTA_OFF = "sap-rfc-options: rfc-delta=off";
    private static final String HEADER_SAP_RFC_SUBTYPE_SYNC = "sap-rfc-subtype: sync";
    /**
     * Yields a header line ending in "5-5"; the builder's capacity of 24 only pre-sizes the
     * buffer.
     */
    private static final String HEADER_RFCPRO_SUPPVERS = new StringBuilder(24).append("sap-rfcpro-suppvers: ").append(5).append("-")
        .append(5)
            .toString();
    /**
     * Yields a header line ending in "2-3".
     */
    private static final String HEADER_RFCSER_SUPPVERS = new StringBuilder(24).append("sap-rfcser-suppvers: ").append(2)
        .append("-")
        .append(3)
            .toString();
    static final int PAYLOAD_LENGTH_16BIT = 0x7E; // 126
    static final int PAYLOAD_LENGTH_64BIT = 0x7F; // 127
    /**
     * CRLF is listed first so that a CRLF pair splits as one separator instead of leaving an empty
     * line between CR and LF.
     */
    static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085]";
    static final byte[] PING_DATA = "PING".getBytes(Utf8ByteToCharConverter.UTF_8);
    static final int minimalUpgradeHandshakeSizeFromServer = 129;
    /**
     * Filled by readIfMasked from a frame header and then used by maskData, so the mask must be
     * read before any payload of that frame is unmasked.
     */
    final byte[] currentMask = new byte[4];
    /**
     * Written by the checkHeaderField methods on a match, so callers read it right after a true
     * result to find the matched line.
     */
    int currentHeaderIndex;
    private AbstractSocketDriver driver;
    boolean sentClose;
    private boolean closeSuccessful;
    /**
     * Only chooses which of two return codes internalReadWS gives after a ping or a pong.
     */
    boolean initialReadRequest = false;

    WebSocketHelper(AbstractSocketDriver driver){
        this.driver = driver;
        sentClose = false;
        closeSuccessful = false;
    }

    /*
     * XORs the first length bytes of buffer with the current mask
     * @param buffer The bytes to mask or unmask in place
     * @param length The number of bytes to process
     */
    final void maskData(byte[] buffer, int length){
        // Each byte uses mask byte i mod 4, e.g. byte 5 is XORed with currentMask[1]; because XOR
        // is its own inverse, the same call both masks and unmasks.
        for (int i = 0; i < length; i++) {
            buffer[i] ^= currentMask[i % currentMask.length];
        }
    }

    static final String generateSecWebSocketAccept(String inputKey) throws IOException{
        // The client key is joined with the fixed GUID of the WebSocket handshake; the SHA-1
        // digest of those UTF-8 bytes, Base64 encoded, is the expected Sec-WebSocket-Accept value.
        byte[] acc = new StringBuilder(52).append(inputKey).append(WEBSOCKET_ID).toString().getBytes(Utf8ByteToCharConverter.UTF_8);
        try {
            return Codecs.Base64.encode(MessageDigest.getInstance(SHA1).digest(acc));
        } catch (NoSuchAlgorithmException nsae) {
            // A missing SHA-1 provider surfaces as an IOException, so callers handle it like any
            // other handshake failure.
            throw new IOException(nsae);
        }
    }

    /**
     * add RFC on WebSocket specific headerfields, CRLF to upgrade request
     *
     * @param buffer
     */
    final void addProprietaryHeaderFieldsAndFinishTag(StringBuilder buffer) {
        buffer.append(HEADER_SEC_WEBSOCKET_PROTOCOL).append(CRLF);
        buffer.append(HEADER_RFC_OPTIONS_DELTA_OFF).append(CRLF);
        buffer.append(HEADER_SAP_RFC_SUBTYPE_SYNC).append(CRLF);
        buffer.append(HEADER_RFCPRO_SUPPVERS).append(CRLF);
        buffer.append(HEADER_RFCSER_SUPPVERS).append(CRLF);
        // finish header fields
        buffer.append(CRLF);
    }

    /**
     * checks whether the first endIndex characters of a line of s_data equal headerField (case insensitive)
     * if headerField is present, sets this.currentHeaderIndex to the index of the header field in s_data
     *
     * @param s_data Responseheader
     * @throws RfcException
     */
    final boolean checkHeaderFieldMatches(String[] s_data, int endIndex, String headerField) throws RfcException{
        for (int i = 0; i < s_data.length; i++) {
            try {
                // Compares only the first endIndex characters, e.g. endIndex 8 on "HTTP/1.1 101
                // Switching Protocols" gives "HTTP/1.1", which matches HEADER_HTTP11; null lines
                // are skipped.
                if (s_data[i] != null && s_data[i].substring(0, endIndex).equalsIgnoreCase(headerField)) {
                    currentHeaderIndex = i;
                    return true;
                }
            } catch (IndexOutOfBoundsException ioobe) {
                // line shorter than endIndex, ignore it
            }
        }
        return false;
    }

    /**
     * checks whether headerField equals a line of s_data (case insensitive)
     * if headerField is present, sets this.currentHeaderIndex to the index of the header field in s_data
     *
     * @param s_data Responseheader
     */
    final boolean checkHeaderFieldEquals(String[] s_data, String headerField) {
        for (int i = 0; i < s_data.length; i++) {
            // The whole line must match, so trailing blanks or extra text make it fail.
            if (s_data[i] != null && s_data[i].equalsIgnoreCase(headerField)) {
                currentHeaderIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * checks whether headerField starts a line of s_data (case insensitive)
     * if headerField is present, sets this.currentHeaderIndex to the index of the header field in s_data
     *
     * @param s_data Responseheader
     */
    final boolean checkHeaderFieldStartsWith(String[] s_data, String headerField) {
        // Both sides are lowercased with Locale.ROOT so the match does not depend on the default
        // locale.
        headerField = headerField.toLowerCase(Locale.ROOT);
        for (int i = 0; i < s_data.length; i++) {
            if (s_data[i] != null && s_data[i].toLowerCase(Locale.ROOT).startsWith(headerField)) {
                currentHeaderIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * sends the closeframe to the server, awaits the first frame that is not a ping.
     * Sets closeSuccessful to true, if successful, otherwise to false
     */
    final void closeWS() {
        try {
            // The close frame is sent before the read loop so that the server's reply can be
            // awaited.
            driver.sendClose();
            if(driver.totalLengthInputStream != null){
                // Pings from the server are answered while the reply is awaited; the first frame
                // of any other type counts as the close answer and is not read further.
                while (true) {
                    //answer pings, stop at any other frame
                    int finRSVOpcode = driver.totalLengthInputStream.read();
                    int maskAndPayloadlength = driver.totalLengthInputStream.read();
                    switch (finRSVOpcode & 0xF) {
                        case PING:
                            boolean isMasked = readIfMasked(driver.totalLengthInputStream, maskAndPayloadlength);
                            // Only the 7-bit length from the second header byte is passed on here.
                            handlePing(driver.totalLengthInputStream, maskAndPayloadlength & 0x7F, isMasked);
                            break;
                        default:
                            closeSuccessful = true;
                            // closeAll also clears the driver, so this path returns without
                            // reaching the clearAll below.
                            closeAll();
                            return;
                    }
                }
            }
        } catch (IOException ioe) {
            if (Trace.isOn(1)) {
                Trace.fireTrace(1, "closeWS returned error", ioe);
            }
            // A failed exchange is recorded so that cancel can report that the close was
            // unsuccessful.
            closeSuccessful = false;

            try {
                driver.clientSocket.close();
            } catch (IOException ioe2) {
                //ignore ioException of closing, socket is closed
            }
        }
        // Reached after an IOException or when no input stream exists, so the driver state is
        // cleared on those paths as well.
        driver.clearAll();
    }

    /**
     * closes the socket and clears the driver's state
     *
     * @throws IOException
     */
    final void closeAll() throws IOException {
        driver.clientSocket.close();
        driver.clearAll();
    }

    /**
     * handles incoming ping frames, sends according pong frame
     *
     * @param is
     * @param length
     * @param isMasked
     */
    final void handlePing(TotalLengthInputStream is, int length, boolean isMasked) throws IOException {
        // The payload is read in full before the pong is sent, so the stream stays aligned on the
        // next frame header.
        byte[] recBuffer = is.read(length);
        if(isMasked){
            maskData(recBuffer, length);
        }
        driver.sendPong(recBuffer);
    }

    /**
     * handles incoming pong frames, passes the payload to the driver
     *
     * @param is
     * @param length
     * @param isMasked
     */
    final boolean handlePong(TotalLengthInputStream is, int length, boolean isMasked) throws IOException {
        byte[] recBuffer = is.read(length);
        if(isMasked){
            maskData(recBuffer, length);
        }
        // The result of the driver's check decides in internalReadWS whether reading goes on or
        // the connection is closed.
        return driver.handlePong(recBuffer);
    }

    /**
     * Reads exactly one frame per call and returns 0 after a data frame; every other outcome maps
     * to its own numeric code, and data payloads are written to buffer starting at index 0.
     */
    final int internalReadWS(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
        try {
            // FIN, RSV and opcode
            int finRSVOpcode = is.read();
            // 0b1000_0000 (Mask), 0b0111_1111 (Payload Length)
            int maskAndPayloadlength = is.read();
            int payloadlength = maskAndPayloadlength & 0x7F;
            // Length values 126 and 127 select an extended length field, e.g. second byte 0xFE
            // means masked with 126, so the real length comes from the next two bytes as an
            // unsigned value.
            if (payloadlength >= PAYLOAD_LENGTH_16BIT) {
                if (payloadlength == PAYLOAD_LENGTH_64BIT) {
                    byte[] b_extendedPayloadLength = is.read(8);
                    try {
                        // Lengths that do not fit an int raise IllegalArgumentException, which
                        // ends the read with code 14 before any payload is consumed.
                        payloadlength = RfcUtilities.safeLongToInt(RfcUtilities.byteArrayToLong(b_extendedPayloadLength, true));
                    } catch (IllegalArgumentException iae) {
                        driver.setMessageTRC("payload length " + Arrays.toString(b_extendedPayloadLength) + " does not fit to an int value");
                        return 14;
                    }
                } else {
                    byte[] b_extendedPayloadLength = is.read(2);
                    payloadlength = RfcUtilities.byteArrayToUnsignedShort(b_extendedPayloadLength);
                }
            }
            // The mask key follows the length field in the frame, so it has to be read only after
            // the extended length.
            boolean isMasked = readIfMasked(is, maskAndPayloadlength);
            int opCode = finRSVOpcode & 0xF;
            switch (opCode) {
                case CLOSE:
                    byte[] closedReason = is.read(payloadlength);
                    if (isMasked) {
                        maskData(closedReason, payloadlength);
                    }
                    // The close payload is logged as UTF-8 text after unmasking.
                    driver.setMessageTRC("Socket has been closed: " + new String(closedReason, Utf8ByteToCharConverter.UTF_8));

                    return closeWithoutWaitingForResponse();

                case PING:
                    handlePing(is, payloadlength, isMasked);
                    if (initialReadRequest) {
                        return 36;
                    } else {
                        return 37;
                    }
                case PONG:
                    if (handlePong(is, payloadlength, isMasked)) {
                        if (initialReadRequest) {
                            return 36;
                        } else {
                            return 37;
                        }
                    } else {
                        return closeWithoutWaitingForResponse();
                    }
                default:
                    // The payload is written at index 0 of buffer while bytes_read[0] accumulates
                    // across calls, so the caller has to take the data out before the next call.
                    is.read(buffer, 0, payloadlength);
                    bytes_read[0] += payloadlength;
                    if (isMasked) {
                        // Unmasking starts at index 0, matching where the payload was just
                        // written.
                        maskData(buffer, payloadlength);
                    }
            }
        } catch (CanceledException ce) {
            driver.setMessage("read: Connection has been canceled " + ce.getMessage());
            // A canceled read closes the connection through cancel, and the result of that close
            // picks code 34 or code 3.
            return cancel() ? 34 : 3;
        } catch (IOException ioe) {
            driver.setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
            // timeouts get their own return code
            if (ioe.getCause() instanceof TimeoutException) {
                return 17;
            }
            return 14;
        }
        return 0;
    }

    private final int closeWithoutWaitingForResponse() throws IOException {
        // The sentClose flag keeps a second close frame from being sent when one already went out.
        if (!sentClose) {
            driver.sendClose();
        }
        closeAll();
        return 10;
    }

    final boolean readIfMasked(TotalLengthInputStream is, int maskAndPayloadlength) throws IOException {
        // Bit 0x80 of the second header byte is the mask flag; when it is set, the next four bytes
        // of the stream are the mask key.
        boolean isMasked = (maskAndPayloadlength & 0x80) == 0x80;
        if (isMasked) {
            is.read(currentMask);
        }
        return isMasked;
    }

    private final boolean cancel() {
        // closeSuccessful is read only after driver.close() has returned, so the result reflects
        // the state that close left behind.
        driver.close();
        if (closeSuccessful) {
            driver.setMessage(
                "connection with handle " + driver.act_cntl.hrfc + " closed after cancel" + JCoRuntime.CRLF + "Stack trace: " + JCoRuntime.CRLF + driver.act_cntl.getCancelStackTrace());
        } else {
            driver.setMessage("Cancel done, but no successful close: " + driver.getMessage());
        }
        return closeSuccessful;
    }


    /**
     * Tests whether the bytes just before readOffset end a header block: CRLFCRLF, LFLF, CRCR, or
     * two consecutive UTF-8 encoded U+0085, U+2028 or U+2029 separators; readOffset needs to be at
     * least 4, and at least 6 for the later tests.
     */
    public static final boolean isEndTag(byte[] data, int readOffset){
        // "\r\n\r\n
        if(      data[readOffset - 1] == 0x0A &&
                 data[readOffset - 2] == 0x0D &&
                 data[readOffset - 3] == 0x0A &&
                 data[readOffset - 4] == 0x0D) {
            return true;
        // ("\n\n")
        } else if (data[readOffset - 1] == 0x0A &&
                    data[readOffset - 2] == 0x0A) {
            return true;
        // ("\r\r")
        } else if (data[readOffset - 1] == 0x0D &&
                data[readOffset - 2] == 0x0D) {
            return true;
        // U+0085 (133)
        } else if (data[readOffset - 1] == -123 &&
                    data[readOffset - 2] == -62 &&
                    data[readOffset - 3] == -123 &&
                    data[readOffset - 4] == -62) {
            return true;
        // U+2028 (8232) \u2028
        // U+2029 (8233) \u2029
        } else if (data[readOffset - 2] == -128 &&
                    data[readOffset - 3] == -30 &&
                    data[readOffset - 5] == -128 &&
                    data[readOffset - 6] == -30) {
            if (data[readOffset - 1] == -87 ||
                data[readOffset - 1] == -88){
                    return true;
                }
        }
        return false;
    }
}
