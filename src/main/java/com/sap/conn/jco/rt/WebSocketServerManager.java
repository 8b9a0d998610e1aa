/*
 * Runs the type W servers: the manager creates a WebSocketServer from its properties, which binds
 * an asynchronous socket on its port. Each accepted client is wrapped in TLS when a p12 file is
 * set, then becomes a connection that is registered and queued for a worker. The accept handler
 * re-arms itself for each client and stops reporting once stopListening has closed the channel.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.security.P12FileSSLContextProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Properties;

import javax.net.ssl.SSLEngine;

/**
 * The manager of the WebSocket servers (type W).
 */
class WebSocketServerManager extends AbstractServerManager
{
	/**
	 * A WebSocket server: it accepts on jco.server.wsport; each accepted channel becomes a
	 * connection that a worker accepts. With jco.server.tls_p12_file and jco.server.tls_p12_passwd
	 * (clear text or obfuscated) it speaks TLS with the key of the p12 file and asks the client for
	 * its certificate.
	 */
	static final class WebSocketServer extends AbstractServer
	{
		private AsynchronousServerSocketChannel channel;
		/**
		 * Null when no p12 file is set, so accepted channels stay plain.
		 */
		private P12FileSSLContextProvider tls;

		WebSocketServer(Properties properties)
		{
			super(properties);
		}

		public char getServerType()
		{
			return 'W';
		}

		@Override
		AbstractServerWorker createWorker()
		{
			return new WebSocketServerWorker(this);
		}

		@Override
		void startListening() throws JCoException
		{
			String p12File = getProperty("jco.server.tls_p12_file");
			String passwd = getProperty("jco.server.tls_p12_passwd");
			if (p12File != null) {
				tls = new P12FileSSLContextProvider(p12File, PropertyFileDataProvider.isObfuscated(passwd)
						? passwd.getBytes(Utf8ByteToCharConverter.UTF_8) : Obfuscator.encode(passwd), false);
			}
			// A missing or non-numeric jco.server.wsport makes parseInt throw
			// NumberFormatException, which is caught like a bind failure and becomes JCoException
			// 129.
			try {
				channel = AsynchronousServerSocketChannel.open().bind(
						new InetSocketAddress(Integer.parseInt(getProperty("jco.server.wsport"))));
			}
			catch (IOException | NumberFormatException e) {
				throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "Server " + getServerName()
						+ " cannot listen on WebSocket port " + getProperty("jco.server.wsport") + ": " + e, e);
			}
			channel.accept(null, new CompletionHandler<AsynchronousSocketChannel, Object>() {
				public void completed(AsynchronousSocketChannel client, Object attachment)
				{
					// Accept is re-armed first so the next client can connect while this one is
					// set up; without it only one connection would be taken.
					channel.accept(null, this);
					if (tls != null) {
						SSLEngine engine = tls.getSSLContext().createSSLEngine();
						engine.setUseClientMode(false);
						// Want, not need: a client is asked for a certificate but is still
						// accepted without one.
						engine.setWantClientAuth(true);
						client = new SocketChannelWrapperNIO(new TLSSocketChannelWrapperNIO(client, engine));
					}
					WebSocketServerConnection connection = new WebSocketServerConnection(WebSocketServer.this, client,
							WebSocketServerConnection.Event.CONNECT);
					connection.startReadingHandshake();
					addConnection(connection);
					getRequestQueue().addRequest(connection);
				}

				public void failed(Throwable exc, Object attachment)
				{
					// A failure that comes after stopListening closed the channel is not reported,
					// and Errors are never passed on here.
					if (channel.isOpen() && exc instanceof Exception) {
						fireServerExceptionOccurred(null, null, (Exception)exc);
					}
				}
			});
		}

		@Override
		void stopListening()
		{
			try {
				// Stays null when startListening never ran or failed before binding.
				if (channel != null) {
					channel.close();
				}
			}
			catch (IOException e) {
				fireServerExceptionOccurred(null, null, e);
			}
		}
	}

	@Override
	boolean handlesType(String type)
	{
		return "W".equals(type);
	}

	@Override
	AbstractServer createServer(Properties properties)
	{
		return new WebSocketServer(properties);
	}
}
