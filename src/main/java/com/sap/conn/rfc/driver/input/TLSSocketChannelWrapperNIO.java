/*
 * A public read or write hands a task to the shared pool, and that task calls readBlocking or
 * writeBlocking. Both first run handshake, which does its work only once. Then readBlocking
 * unwraps records into appIn and writeBlocking wraps records into netOut and sends them. The waits
 * on the wrapped channel are made blocking through handler and join. netIn and appIn are shared by
 * all readers under readLock, and netOut by all senders under writeLock. A reply the engine needs
 * after the handshake is sent from the read path under writeLock, so it never mixes with the
 * records of an application write.
 */
package com.sap.conn.rfc.driver.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Runs TLS over a channel: reads give the decrypted bytes, writes send the encrypted ones. The
 * handshake runs on the first read or write, in the mode the engine was set up with. Each read and
 * write waits for the wrapped channel in a thread of its own; a timeout is the wrapped channel's.
 */
public class TLSSocketChannelWrapperNIO extends ChannelDelegateNIO
{
    /**
     * Wrap consumes nothing from a zero-length buffer, so this one buffer can be shared by all
     * instances for the wraps that produce only handshake or closing records.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    /**
     * One cached pool serves every instance: it reuses idle threads, starts new ones on demand,
     * and its daemon threads do not keep the JVM running.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "JCoTLSChannel");
            t.setDaemon(true);
            return t;
        }
    });

    private final SSLEngine engine;
    /** received and not unwrapped yet, between position and limit */
    private final ByteBuffer netIn;
    /** unwrapped and not read yet, between position and limit */
    private final ByteBuffer appIn;
    private final ByteBuffer netOut;
    private final Object readLock = new Object();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Object handshakeLock = new Object();
    private boolean handshakeDone;

    public TLSSocketChannelWrapperNIO(AsynchronousSocketChannel channel, SSLEngine engine)
    {
        super(channel);
        this.engine = engine;
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Flipping the empty buffer sets its limit to 0, so the first unwrap finds no input,
        // reports BUFFER_UNDERFLOW and reads from the channel.
        netIn.flip();
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        // Sized for the plaintext of one full record, so a single unwrap always fits once readers
        // have drained appIn.
        appIn.flip();
        // netOut is left in write mode because wrapAndSend clears it before each use.
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    /**
     * @return the certificate the partner logged on with, null when it sent none
     */
    public X509Certificate getX509Certificate()
    {
        try {
            Certificate[] certs = engine.getSession().getPeerCertificates();
            // getPeerCertificates lists the partner's own certificate first, followed by its
            // chain.
            return certs.length > 0 && certs[0] instanceof X509Certificate ? (X509Certificate) certs[0] : null;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private int readBlocking(ByteBuffer dst, long timeout, TimeUnit unit) throws IOException
    {
        // Holding readLock across the handshake and the unwraps stops two readers from unwrapping
        // into appIn at the same time.
        synchronized (readLock) {
            handshake(timeout, unit);
            // Handshake records and underflows yield no plaintext, so this loop keeps unwrapping
            // until some plaintext arrives or the partner sends its close.
            while (!appIn.hasRemaining()) {
                if (unwrap(timeout, unit).getStatus() == SSLEngineResult.Status.CLOSED) {
                    return -1;
                }
            }
            int n = Math.min(dst.remaining(), appIn.remaining());
            ByteBuffer part = appIn.duplicate();
            // A duplicate with a lower limit copies n bytes and leaves appIn's limit alone. For
            // example, with 10 bytes free in dst and 25 in appIn, 10 are copied and 15 remain for
            // the next read.
            part.limit(part.position() + n);
            dst.put(part);
            appIn.position(appIn.position() + n);
            return n;
        }
    }

    private int writeBlocking(ByteBuffer src, long timeout, TimeUnit unit) throws IOException
    {
        writeLock.lock();
        try {
            handshake(timeout, unit);
            // The size is taken before the loop because wrapping consumes src. A large src needs
            // several records, and the method returns the full count.
            int n = src.remaining();
            while (src.hasRemaining()) {
                if (wrapAndSend(src, timeout, unit).getStatus() == SSLEngineResult.Status.CLOSED) {
                    throw new SSLException("TLS connection is closed");
                }
            }
            return n;
        } finally {
            writeLock.unlock();
        }
    }

    private void handshake(long timeout, TimeUnit unit) throws IOException
    {
        // When a reader and a writer start at the same time, only one runs the handshake; the
        // other waits on this lock and then finds handshakeDone set.
        synchronized (handshakeLock) {
            if (handshakeDone) {
                return;
            }
            engine.beginHandshake();
            HandshakeStatus hs = engine.getHandshakeStatus();
            while (hs != HandshakeStatus.NOT_HANDSHAKING) {
                switch (hs) {
                    case NEED_TASK:
                        runTasks();
                        break;
                    case NEED_WRAP:
                        wrapAndSend(EMPTY, timeout, unit);
                        break;
                    case FINISHED:
                        break;
                    // Reached for NEED_UNWRAP: the partner has to send before the handshake can go
                    // on.
                    default:
                        if (unwrap(timeout, unit).getStatus() == SSLEngineResult.Status.CLOSED) {
                            throw new SSLException("TLS handshake ended by the partner");
                        }
                }
                hs = engine.getHandshakeStatus();
            }
            // Set only once the loop ends normally. If an exception leaves the loop, the flag
            // stays false and the next call runs beginHandshake again.
            handshakeDone = true;
        }
    }

    /**
     * Unwraps one record into appIn, reading from the channel when none is complete.
     */
    private SSLEngineResult unwrap(long timeout, TimeUnit unit) throws IOException
    {
        // compact switches appIn to write mode and keeps its unread bytes; the flip in finally
        // restores read mode even when unwrap throws.
        appIn.compact();
        SSLEngineResult result;
        try {
            result = engine.unwrap(netIn, appIn);
        } finally {
            appIn.flip();
        }
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
            // netIn holds no complete record, so compact moves the partial record to the front and
            // the read appends to it. The caller loops and unwraps again.
            netIn.compact();
            int n;
            try {
                n = innerRead(timeout, unit);
            } finally {
                netIn.flip();
            }
            // A channel that ends without the partner's TLS close becomes an EOFException here,
            // not a CLOSED status.
            if (n < 0) {
                throw new EOFException("TLS partner closed the connection");
            }
        }
        if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
            runTasks();
        }
        // During the handshake, the handshake loop sends replies itself. After it, a reply is sent
        // here under writeLock so its record cannot land in the middle of an application write.
        if (handshakeDone && engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            // a message of the partner after the handshake needs an answer
            writeLock.lock();
            try {
                wrapAndSend(EMPTY, timeout, unit);
            } finally {
                writeLock.unlock();
            }
        }
        return result;
    }

    private SSLEngineResult wrapAndSend(ByteBuffer src, long timeout, TimeUnit unit) throws IOException
    {
        // netOut is cleared for every wrap, so one wrap's output is fully sent before the next
        // wrap overwrites it.
        netOut.clear();
        SSLEngineResult result = engine.wrap(src, netOut);
        netOut.flip();
        // A channel write may send fewer bytes than remain, so the loop keeps writing. Each write
        // is joined before the next one starts, so only one is pending at a time.
        while (netOut.hasRemaining()) {
            final CompletableFuture<Integer> write = new CompletableFuture<Integer>();
            channel.write(netOut, timeout, unit, null, handler(write));
            join(write);
        }
        if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
            runTasks();
        }
        return result;
    }

    private int innerRead(long timeout, TimeUnit unit) throws IOException
    {
        final CompletableFuture<Integer> read = new CompletableFuture<Integer>();
        // Appends to netIn, which is in write mode here because unwrap has just compacted it.
        channel.read(netIn, timeout, unit, null, handler(read));
        return join(read);
    }

    private void runTasks()
    {
        Runnable task;
        // Delegated tasks run one after another on the calling thread.
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private static CompletionHandler<Integer, Object> handler(final CompletableFuture<Integer> future)
    {
        return new CompletionHandler<Integer, Object>() {
            @Override
            public void completed(Integer n, Object attachment)
            {
                future.complete(n);
            }

            @Override
            public void failed(Throwable th, Object attachment)
            {
                future.completeExceptionally(th);
            }
        };
    }

    private static int join(CompletableFuture<Integer> future) throws IOException
    {
        try {
            return future.get();
        } catch (ExecutionException ee) {
            // The cause is unwrapped so callers see the channel's own IOException, for example
            // InterruptedByTimeoutException when a timed read or write runs out. Any other cause
            // is wrapped.
            throw ee.getCause() instanceof IOException ? (IOException) ee.getCause() : new IOException(ee.getCause());
        } catch (InterruptedException ie) {
            // Restores the interrupt status that get cleared before throwing.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * Any Throwable from op goes to failed and only a normal result goes to completed, so each
     * call reaches the handler once.
     */
    private <A, V> void runAsync(final Callable<V> op, final A attachment, final CompletionHandler<V, ? super A> handler)
    {
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                V result;
                try {
                    result = op.call();
                } catch (Throwable th) {
                    handler.failed(th, attachment);
                    return;
                }
                handler.completed(result, attachment);
            }
        });
    }

    @Override
    public <A> void read(final ByteBuffer dst, final long timeout, final TimeUnit unit, A attachment,
            CompletionHandler<Integer, ? super A> handler)
    {
        runAsync(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException
            {
                return readBlocking(dst, timeout, unit);
            }
        }, attachment, handler);
    }

    @Override
    public Future<Integer> read(final ByteBuffer dst)
    {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException
            {
                return readBlocking(dst, 0L, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Reads into the first of the buffers with room.
     */
    @Override
    public <A> void read(final ByteBuffer[] dsts, final int offset, final int length, final long timeout, final TimeUnit unit,
            A attachment, CompletionHandler<Long, ? super A> handler)
    {
        runAsync(new Callable<Long>() {
            @Override
            public Long call() throws IOException
            {
                // Fills at most one buffer per call. For example, with the first buffer full and
                // the next two each having 8 bytes free, a call fills only the second, even when
                // 20 bytes are ready. If no buffer has room, it returns 0 without reading.
                for (int i = offset; i < offset + length; i++) {
                    if (dsts[i].hasRemaining()) {
                        return Long.valueOf(readBlocking(dsts[i], timeout, unit));
                    }
                }
                return Long.valueOf(0L);
            }
        }, attachment, handler);
    }

    @Override
    public <A> void write(final ByteBuffer src, final long timeout, final TimeUnit unit, A attachment,
            CompletionHandler<Integer, ? super A> handler)
    {
        runAsync(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException
            {
                return writeBlocking(src, timeout, unit);
            }
        }, attachment, handler);
    }

    @Override
    public Future<Integer> write(final ByteBuffer src)
    {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException
            {
                return writeBlocking(src, 0L, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Writes the buffers one after the other.
     */
    @Override
    public <A> void write(final ByteBuffer[] srcs, final int offset, final int length, final long timeout, final TimeUnit unit,
            A attachment, CompletionHandler<Long, ? super A> handler)
    {
        runAsync(new Callable<Long>() {
            @Override
            public Long call() throws IOException
            {
                long n = 0;
                for (int i = offset; i < offset + length; i++) {
                    // Each writeBlocking takes and releases writeLock on its own, so another
                    // writer's records can fall between two of these buffers.
                    n += writeBlocking(srcs[i], timeout, unit);
                }
                return Long.valueOf(n);
            }
        }, attachment, handler);
    }

    /**
     * Sends the partner the end of the TLS connection, unless a write is under way, and closes
     * the channel.
     */
    @Override
    public void close() throws IOException
    {
        // After closeOutbound, wrapping EMPTY produces the closing record that is sent below.
        engine.closeOutbound();
        // tryLock skips the closing record rather than wait for a running write. It also skips it
        // before the handshake is done, when there is no session to close. The send waits at most
        // one second.
        if (handshakeDone && writeLock.tryLock()) {
            try {
                wrapAndSend(EMPTY, 1L, TimeUnit.SECONDS);
            } catch (IOException | RuntimeException e) {
                // closing anyway
            } finally {
                writeLock.unlock();
            }
        }
        // Always reached, because failures of the closing record are ignored above.
        channel.close();
    }
}
