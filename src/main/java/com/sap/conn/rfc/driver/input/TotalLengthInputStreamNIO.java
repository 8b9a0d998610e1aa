package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * Reads an accepted channel through a buffer. At most one channel read is pending at a time; a
 * timeout ends the wait for it, not the read itself, so the channel stays usable after a
 * timeout. A timeout surfaces as an IOException caused by a TimeoutException. A timeout of 0 or
 * less waits without limit.
 */
public class TotalLengthInputStreamNIO extends TotalLengthInputStream
{
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "JCoWSReadTimer");
            t.setDaemon(true);
            return t;
        }
    });

    private final AsynchronousSocketChannel channel;
    /** the bytes not read yet lie between position and limit while no read is pending */
    private final ByteBuffer buffer;
    private volatile long timeout;
    private volatile TimeUnit unit;
    /** the pending channel read, null when none */
    private CompletableFuture<Integer> pending;

    public TotalLengthInputStreamNIO(AsynchronousSocketChannel channel, ByteBuffer buffer, int readTimeout, TimeUnit unit)
    {
        this.channel = channel;
        this.buffer = buffer;
        buffer.flip();
        setTimeout(readTimeout, unit);
    }

    @Override
    public void setTimeout(long timeout, TimeUnit unit)
    {
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public int read() throws IOException
    {
        while (!hasData()) {
            if (await() < 0) {
                return -1;
            }
        }
        return buffer.get() & 0xFF;
    }

    @Override
    int readAvailable(byte[] b, int off, int len) throws IOException
    {
        while (!hasData()) {
            if (await() < 0) {
                return -1;
            }
        }
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    /**
     * Drops the bytes received and not read yet.
     */
    public synchronized void flush()
    {
        if (pending == null) {
            buffer.position(buffer.limit());
        }
    }

    /**
     * Starts reading from the channel in the background, unless bytes are there to read.
     */
    public void startReadingAsync()
    {
        if (!hasData()) {
            arm();
        }
    }

    /**
     * Waits in the background for bytes to read: the handler completes with their number (-1 at the
     * end of the stream), or fails with a TimeoutException after the timeout, or with an
     * ExecutionException around the failure of the read. It is called once.
     */
    public void startReadingAsync(final CompletionHandler<Integer, Object> handler, final Object attachment)
    {
        if (hasData()) {
            handler.completed(buffer.remaining(), attachment);
            return;
        }
        final AtomicBoolean done = new AtomicBoolean();
        final long timeout = this.timeout;
        final ScheduledFuture<?> timeoutTask = timeout <= 0 ? null : timer.schedule(new Runnable() {
            @Override
            public void run()
            {
                if (done.compareAndSet(false, true)) {
                    handler.failed(new TimeoutException("No data within " + timeout + " " + unit), attachment);
                }
            }
        }, timeout, unit);
        arm().whenComplete(new BiConsumer<Integer, Throwable>() {
            @Override
            public void accept(Integer n, Throwable th)
            {
                if (done.compareAndSet(false, true)) {
                    if (timeoutTask != null) {
                        timeoutTask.cancel(false);
                    }
                    if (th == null) {
                        handler.completed(n, attachment);
                    } else {
                        handler.failed(new ExecutionException(th), attachment);
                    }
                }
            }
        });
    }

    private synchronized boolean hasData()
    {
        return pending == null && buffer.hasRemaining();
    }

    /**
     * @return the pending read; a new one when none is pending, which needs an empty buffer
     */
    private synchronized CompletableFuture<Integer> arm()
    {
        if (pending == null) {
            final CompletableFuture<Integer> read = pending = new CompletableFuture<Integer>();
            buffer.clear();
            channel.read(buffer, null, new CompletionHandler<Integer, Object>() {
                @Override
                public void completed(Integer n, Object attachment)
                {
                    done();
                    read.complete(n);
                }

                @Override
                public void failed(Throwable th, Object attachment)
                {
                    done();
                    read.completeExceptionally(th);
                }
            });
        }
        return pending;
    }

    private synchronized void done()
    {
        buffer.flip();
        pending = null;
    }

    /**
     * Waits for the pending read, or a new one.
     *
     * @return the bytes it read, -1 at the end of the stream
     */
    private int await() throws IOException
    {
        CompletableFuture<Integer> read = arm();
        long timeout = this.timeout;
        try {
            return timeout <= 0 ? read.get() : read.get(timeout, unit);
        } catch (TimeoutException te) {
            throw new IOException("No data within " + timeout + " " + unit, te);
        } catch (ExecutionException ee) {
            throw ee.getCause() instanceof IOException ? (IOException) ee.getCause() : new IOException(ee.getCause());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Read interrupted");
        }
    }
}
