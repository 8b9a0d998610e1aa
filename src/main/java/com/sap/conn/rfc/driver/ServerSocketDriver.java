/*
 * Wraps an accepted client channel in NIO input and output streams, each with a buffer of the
 * packet size and the accept info's timeouts in milliseconds. Listen, read and flush all go
 * through that input stream, so createStreams must run first.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.SocketAcceptInfo;
import com.sap.conn.rfc.driver.input.SocketWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;
import com.sap.conn.rfc.driver.input.TotalLengthOutputStreamNIO;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.TimeUnit;

abstract class ServerSocketDriver extends AbstractSocketDriver {
    /**
     * Must be set before createStreams runs, or its first line throws NullPointerException.
     */
    SocketAcceptInfo acceptInfo;

    ServerSocketDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }

    @Override
    void createStreams() throws IOException {
        AsynchronousSocketChannel clientChannel = this.acceptInfo.getClientChannel();
        this.clientSocket = new SocketWrapperNIO(clientChannel);
        this.os = new TotalLengthOutputStreamNIO(clientChannel, ByteBuffer.allocate(getPacketSize()), this.acceptInfo.getWriteTimeout(), TimeUnit.MILLISECONDS);
        ByteBuffer inputBuffer = ByteBuffer.allocate(getPacketSize());
        this.totalLengthInputStream = new TotalLengthInputStreamNIO(clientChannel, inputBuffer, this.acceptInfo.getReadTimeout(), TimeUnit.MILLISECONDS);
        // Hands the input stream back to the accept info; the cast is safe because the stream was
        // built as TotalLengthInputStreamNIO just above.
        this.acceptInfo.setInputStream((TotalLengthInputStreamNIO) this.totalLengthInputStream);
    }

    // The timeout is not used; listening is a plain read on the accepted channel.
    @Override
    public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
        return read(buffer, buffersize, bytes_read);
    }

    @Override
    public int read(byte[] buffer, int buffersize, int[] bytes_read) {
        return internalRead(this.totalLengthInputStream, buffer, bytes_read);
    }

    @Override
    public int rflush() {
        ((TotalLengthInputStreamNIO) this.totalLengthInputStream).flush();
        // Returns 0 whatever the flush does.
        return 0;
    }
}
