/*
 * Gives a wrapper channel every AsynchronousSocketChannel operation except reading, writing and
 * closing by passing each call straight to the wrapped channel, so a subclass implements only
 * those. The wrapper keeps no state of its own beyond the wrapped channel, and the calls that
 * return a channel return the wrapper rather than the wrapped channel.
 */
package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * A channel that hands the operations other than reading, writing and closing to the channel it
 * wraps.
 */
abstract class ChannelDelegateNIO extends AsynchronousSocketChannel
{
    final AsynchronousSocketChannel channel;

    ChannelDelegateNIO(AsynchronousSocketChannel channel)
    {
        // The wrapper reports the wrapped channel's provider, and the super call needs it, so a
        // null channel fails here with a NullPointerException before the field is set.
        super(channel.provider());
        this.channel = channel;
    }

    @Override
    public boolean isOpen()
    {
        return channel.isOpen();
    }

    @Override
    public AsynchronousSocketChannel bind(SocketAddress local) throws IOException
    {
        channel.bind(local);
        // Returning this rather than the wrapped channel keeps chained calls on the wrapper, so
        // later reads and writes still go through the subclass.
        return this;
    }

    @Override
    public <T> AsynchronousSocketChannel setOption(SocketOption<T> name, T value) throws IOException
    {
        channel.setOption(name, value);
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException
    {
        return channel.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions()
    {
        return channel.supportedOptions();
    }

    @Override
    public AsynchronousSocketChannel shutdownInput() throws IOException
    {
        channel.shutdownInput();
        return this;
    }

    @Override
    public AsynchronousSocketChannel shutdownOutput() throws IOException
    {
        channel.shutdownOutput();
        return this;
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException
    {
        return channel.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() throws IOException
    {
        return channel.getLocalAddress();
    }

    @Override
    public <A> void connect(SocketAddress remote, A attachment, CompletionHandler<Void, ? super A> handler)
    {
        // The handler is handed on as is, so it gets the wrapped channel's own completion or
        // failure.
        channel.connect(remote, attachment, handler);
    }

    @Override
    public Future<Void> connect(SocketAddress remote)
    {
        return channel.connect(remote);
    }
}
