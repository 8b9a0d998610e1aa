package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;

import java.io.IOException;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Properties;

/**
 * Accepts a connection on a channel a server socket accepted.
 */
public abstract class SocketAcceptInfo extends RfcAcceptInfo
{
    private final AsynchronousSocketChannel clientChannel;
    private TotalLengthInputStreamNIO inputStream;
    private String serverName;

    protected SocketAcceptInfo(AsynchronousSocketChannel clientChannel)
    {
        this.clientChannel = clientChannel;
    }

    public AsynchronousSocketChannel getClientChannel()
    {
        return clientChannel;
    }

    /**
     * @return ms a read waits for data
     */
    public abstract int getReadTimeout();

    /**
     * @return ms a write may take
     */
    public abstract int getWriteTimeout();

    /**
     * Keeps the stream the driver reads the channel with, for the server connection that waits
     * for the next request.
     */
    public void setInputStream(TotalLengthInputStreamNIO inputStream)
    {
        this.inputStream = inputStream;
    }

    public TotalLengthInputStreamNIO getInputStream()
    {
        return inputStream;
    }

    /**
     * Takes the server's properties; the name of the server shows in toString.
     */
    public void setProperties(Properties props)
    {
        serverName = props.getProperty("jco.server.name");
        systemId = props.getProperty("jco.server.sysid");
    }

    @Override
    public String toString()
    {
        String partner;
        try {
            partner = String.valueOf(clientChannel.getRemoteAddress());
        } catch (IOException e) {
            partner = e.toString();
        }
        return "TYPE=" + getConnectionType() + " SERVER=" + serverName + " PARTNER=" + partner;
    }
}
