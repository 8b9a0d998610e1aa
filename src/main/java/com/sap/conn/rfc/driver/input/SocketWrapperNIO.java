package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * Stands for an accepted channel where the drivers hold a socket: closing it closes the channel.
 */
public class SocketWrapperNIO extends Socket
{
    private final AsynchronousSocketChannel channel;

    public SocketWrapperNIO(AsynchronousSocketChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public synchronized void close() throws IOException
    {
        channel.close();
    }
}
