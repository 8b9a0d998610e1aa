package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An accepted channel that hands every operation to the channel it wraps, which may be a
 * TLSSocketChannelWrapperNIO.
 */
public class SocketChannelWrapperNIO extends AsynchronousSocketChannel
{
    private final AsynchronousSocketChannel clientChannel;

    public SocketChannelWrapperNIO(AsynchronousSocketChannel clientChannel)
    {
        super(clientChannel.provider());
        this.clientChannel = clientChannel;
    }

    /**
     * @return the wrapped channel
     */
    public AsynchronousSocketChannel getClientChannel()
    {
        return clientChannel;
    }

    @Override
    public AsynchronousSocketChannel bind(SocketAddress local) throws IOException
    {
        clientChannel.bind(local);
        return this;
    }

    @Override
    public <T> AsynchronousSocketChannel setOption(SocketOption<T> name, T value) throws IOException
    {
        clientChannel.setOption(name, value);
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException
    {
        return clientChannel.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions()
    {
        return clientChannel.supportedOptions();
    }

    @Override
    public AsynchronousSocketChannel shutdownInput() throws IOException
    {
        clientChannel.shutdownInput();
        return this;
    }

    @Override
    public AsynchronousSocketChannel shutdownOutput() throws IOException
    {
        clientChannel.shutdownOutput();
        return this;
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException
    {
        return clientChannel.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() throws IOException
    {
        return clientChannel.getLocalAddress();
    }

    @Override
    public <A> void connect(SocketAddress remote, A attachment, CompletionHandler<Void, ? super A> handler)
    {
        clientChannel.connect(remote, attachment, handler);
    }

    @Override
    public Future<Void> connect(SocketAddress remote)
    {
        return clientChannel.connect(remote);
    }

    @Override
    public <A> void read(ByteBuffer dst, long timeout, TimeUnit unit, A attachment, CompletionHandler<Integer, ? super A> handler)
    {
        clientChannel.read(dst, timeout, unit, attachment, handler);
    }

    @Override
    public Future<Integer> read(ByteBuffer dst)
    {
        return clientChannel.read(dst);
    }

    @Override
    public <A> void read(ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit, A attachment,
            CompletionHandler<Long, ? super A> handler)
    {
        clientChannel.read(dsts, offset, length, timeout, unit, attachment, handler);
    }

    @Override
    public <A> void write(ByteBuffer src, long timeout, TimeUnit unit, A attachment, CompletionHandler<Integer, ? super A> handler)
    {
        clientChannel.write(src, timeout, unit, attachment, handler);
    }

    @Override
    public Future<Integer> write(ByteBuffer src)
    {
        return clientChannel.write(src);
    }

    @Override
    public <A> void write(ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit, A attachment,
            CompletionHandler<Long, ? super A> handler)
    {
        clientChannel.write(srcs, offset, length, timeout, unit, attachment, handler);
    }

    @Override
    public boolean isOpen()
    {
        return clientChannel.isOpen();
    }

    @Override
    public void close() throws IOException
    {
        clientChannel.close();
    }
}
