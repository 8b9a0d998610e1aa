package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps a stream of a socket and can look at the socket's next byte without waiting:
 * isTestByteOnStream takes it when its low nibble is the test value (a WebSocket opcode), and
 * keeps any other byte for the next read. The wrappers of one socket share the kept byte, so
 * whichever of them reads next gets it.
 */
public class BufferAndCheckByteInputStream extends TotalLengthInputStream
{
    private static final Map<Socket, Integer> kept = Collections.synchronizedMap(new WeakHashMap<Socket, Integer>());

    private final TotalLengthInputStream in;
    private final int testByte;
    private final Socket socket;

    public BufferAndCheckByteInputStream(TotalLengthInputStream in, int testByte, Socket socket)
    {
        this.in = in;
        this.testByte = testByte;
        this.socket = socket;
    }

    @Override
    public int read() throws IOException
    {
        Integer b = kept.remove(socket);
        return b != null ? b.intValue() : in.read();
    }

    @Override
    int readAvailable(byte[] b, int off, int len) throws IOException
    {
        Integer k = kept.remove(socket);
        if (k == null) {
            return in.readAvailable(b, off, len);
        }
        b[off] = k.byteValue();
        return 1;
    }

    /**
     * Waits at most 1 ms for a byte.
     *
     * @return true when a byte came whose low nibble is the test value; that byte is consumed
     */
    public boolean isTestByteOnStream() throws IOException
    {
        Integer b = kept.remove(socket);
        if (b == null) {
            int timeout = socket.getSoTimeout();
            socket.setSoTimeout(1);
            try {
                int next = in.read();
                if (next < 0) {
                    return false;
                }
                b = Integer.valueOf(next);
            } catch (SocketTimeoutException ste) {
                return false;
            } finally {
                socket.setSoTimeout(timeout);
            }
        }
        if ((b.intValue() & 0xF) == testByte) {
            return true;
        }
        kept.put(socket, b);
        return false;
    }
}
