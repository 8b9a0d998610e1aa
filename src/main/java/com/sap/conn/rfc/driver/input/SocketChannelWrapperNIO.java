/*
 * Passes each read, each write and close unchanged to the wrapped channel; ChannelDelegateNIO
 * handles the rest. Callers can therefore hold one type for an accepted channel, whether or not a
 * TLSSocketChannelWrapperNIO sits beneath it, and still reach the wrapped channel through
 * getClientChannel.
 */
package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An accepted channel that hands every operation to the channel it wraps, which may be a
 * TLSSocketChannelWrapperNIO.
 */
public class SocketChannelWrapperNIO extends ChannelDelegateNIO
{
    public SocketChannelWrapperNIO(AsynchronousSocketChannel clientChannel)
    {
        super(clientChannel);
    }

    /**
     * @return the wrapped channel
     */
    public AsynchronousSocketChannel getClientChannel()
    {
        return channel;
    }

    @Override
    public <A> void read(ByteBuffer dst, long timeout, TimeUnit unit, A attachment, CompletionHandler<Integer, ? super A> handler)
    {
        // Timeout, unit and attachment go on unchanged, so the wrapped channel decides what
        // happens when a read takes too long.
        channel.read(dst, timeout, unit, attachment, handler);
    }

    @Override
    public Future<Integer> read(ByteBuffer dst)
    {
        return channel.read(dst);
    }

    @Override
    public <A> void read(ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit, A attachment,
            CompletionHandler<Long, ? super A> handler)
    {
        channel.read(dsts, offset, length, timeout, unit, attachment, handler);
    }

    @Override
    public <A> void write(ByteBuffer src, long timeout, TimeUnit unit, A attachment, CompletionHandler<Integer, ? super A> handler)
    {
        channel.write(src, timeout, unit, attachment, handler);
    }

    @Override
    public Future<Integer> write(ByteBuffer src)
    {
        return channel.write(src);
    }

    @Override
    public <A> void write(ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit, A attachment,
            CompletionHandler<Long, ? super A> handler)
    {
        channel.write(srcs, offset, length, timeout, unit, attachment, handler);
    }

    @Override
    public void close() throws IOException
    {
        // Only the wrapped channel is closed; the wrapper has nothing of its own to release, and
        // isOpen then follows the wrapped channel.
        channel.close();
    }
}
