package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Writes to an accepted channel through a buffer; the bytes go out when the buffer is full and
 * on flush. A write that does not finish within the timeout closes the channel and fails with an
 * IOException caused by a TimeoutException. A timeout of 0 or less waits without limit. Writers of
 * other threads (a reply, a pong, a close) wait for each other.
 */
public class TotalLengthOutputStreamNIO extends OutputStream
{
    private final AsynchronousSocketChannel channel;
    private final ByteBuffer buffer;
    private volatile long timeout;
    private volatile TimeUnit unit;

    public TotalLengthOutputStreamNIO(AsynchronousSocketChannel channel, ByteBuffer buffer, int writeTimeout, TimeUnit unit)
    {
        this.channel = channel;
        this.buffer = buffer;
        setTimeout(writeTimeout, unit);
    }

    public void setTimeout(long timeout, TimeUnit unit)
    {
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        if (!buffer.hasRemaining()) {
            flush();
        }
        buffer.put((byte) b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0) {
            if (!buffer.hasRemaining()) {
                flush();
            }
            int n = Math.min(len, buffer.remaining());
            buffer.put(b, off, n);
            off += n;
            len -= n;
        }
    }

    @Override
    public synchronized void flush() throws IOException
    {
        buffer.flip();
        try {
            while (buffer.hasRemaining()) {
                Future<Integer> write = channel.write(buffer);
                try {
                    if (timeout <= 0) {
                        write.get();
                    } else {
                        write.get(timeout, unit);
                    }
                } catch (TimeoutException te) {
                    // the write is still pending on the buffer: only closing the channel ends it
                    channel.close();
                    throw new IOException("Write not done within " + timeout + " " + unit, te);
                } catch (ExecutionException ee) {
                    throw ee.getCause() instanceof IOException ? (IOException) ee.getCause() : new IOException(ee.getCause());
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Write interrupted");
                }
            }
        } finally {
            buffer.clear();
        }
    }
}
