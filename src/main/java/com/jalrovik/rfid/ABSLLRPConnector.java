package com.jalrovik.rfid;

import com.jalrovik.log.Logger;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.llrp.ltk.net.LLRPConnection;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.net.LLRPIoHandlerAdapter;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.LLRPMessage;

/**
 * LLRP client connection over a MINA socket connector. transact() retries failed requests.
 */
public class ABSLLRPConnector extends LLRPConnection {
	/**
	 * endpoint host name or ip
	 */
	private String host;

	/**
	 * endpoint port
	 */
	private int port;

	private InetSocketAddress remoteAddress;
	private SocketConnector connector;
	/**
	 * Used by connect() when the constructor was given no timeout.
	 */
	private int timeoutMilliSeconds = 1000;

	private Semaphore sem = new Semaphore(1);

	/**
	 * Create a connection with the given connect timeout.
	 * 
	 * @param endpoint the LLRP endpoint receiving messages.
	 * @param host the endpoint on the remote machine to connect to
	 * @param port the port to connect to
	 * @param timeoutMilliSeconds the default connect timeout in milliseconds
	 */

	public ABSLLRPConnector(LLRPEndpoint endpoint, String host, int port, int timeoutMilliSeconds) {
		super.endpoint = endpoint;
		this.host = host;
		this.port = port;
		this.timeoutMilliSeconds = timeoutMilliSeconds;

	}

	/**
	 * port stays 0 until setPort() is called. The same holds for the constructor that takes only a
	 * handler.
	 */
	public ABSLLRPConnector(LLRPEndpoint endpoint, String host) {
		super.endpoint = endpoint;
		this.host = host;
	}

	/**
	 * Create a connection with the given LLRP handler adapter.
	 * 
	 * @param endpoint the LLRP endpoint receiving messages.
	 * @param host the endpoint on the remote machine to connect to
	 * @param handler the LLRP handler adapter.
	 */

	public ABSLLRPConnector(LLRPEndpoint endpoint, String host, LLRPIoHandlerAdapter handler) {
		super.endpoint = endpoint;
		super.handler = handler;
		this.host = host;
	}

	/**
	 * Create a connection with the given LLRP handler adapter.
	 * 
	 * @param endpoint the LLRP endpoint receiving messages.
	 * @param host the endpoint on the remote machine to connect to
	 * @param port the port to connect to
	 * @param handler the LLRP handler adapter.
	 */

	public ABSLLRPConnector(LLRPEndpoint endpoint, String host, int port, LLRPIoHandlerAdapter handler) {
		super.endpoint = endpoint;
		super.handler = handler;
		this.host = host;
		this.port = port;
	}

	/**
	 * Connect to the server, and verify connection has succeeded.
	 * 
	 * @throws LLRPConnectionAttemptFailedException
	 */
	public void connect() throws LLRPConnectionAttemptFailedException {
		connect(timeoutMilliSeconds);
	}

	/**
	 * Each call builds a new connector and address from the current host and port.
	 */
	public void connect(long timeout) throws LLRPConnectionAttemptFailedException {
		connector = new SocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LLRPProtocolCodecFactory(1)));
		remoteAddress = new InetSocketAddress(host, port);
		ConnectFuture future = connector.connect(remoteAddress, handler);
		// Wait for the connection attempt to be finished.
		future.join();
		session = future.getSession();
		// Throws LLRPConnectionAttemptFailedException when the attempt is not confirmed within
		// timeout milliseconds.
		checkLLRPConnectionAttemptStatus(timeout);
	}

	public void disconnect() {
		// Does nothing if never connected or already closed. Otherwise it blocks until the close
		// finishes.
		if (session != null && session.isConnected()) {
			CloseFuture future = session.close();
			future.join();
		}
	}

	public boolean reconnect() {
		// Reuses the connector and address from the last connect(). It therefore needs an earlier
		// connect() and ignores later setHost()/setPort() calls. Status is awaited for a fixed
		// 10000 ms rather than timeoutMilliSeconds.
		ConnectFuture future = connector.connect(remoteAddress, handler);
		// Wait for the connection attempt to be finished.
		future.join();
		session = future.getSession();
		try {
			checkLLRPConnectionAttemptStatus(10000);
			return true;
		} catch (LLRPConnectionAttemptFailedException e) {
			return false;
		}
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	/**
	 * Transact a LLRP message over the connection and wait a limited amount of time for a response,
	 * retrying up to three times.
	 * 
	 * @param request the request message to send
	 * @param timeout the time to wait in milliseconds before throwing a timeout exception
	 * @return the response message.
	 * @throws TimeoutException
	 */
	@Override
	public synchronized LLRPMessage transact(LLRPMessage request, long timeout) throws TimeoutException {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Started transact with request " + request + " timeout " + timeout);
		}
		LLRPMessage response = null;
		int retries = 0;
		boolean connectOk = false;
		final int MAX_RETRIES = 3;

		// At most three attempts, each waiting up to timeout ms, with 100 ms pauses between them.
		// With timeout 1000, a call can block about 3.2 s before failing.
		while (!connectOk && retries < MAX_RETRIES) {
			try {
				sem.acquire();
				response = super.transact(request, timeout);
				connectOk = true;
			} catch (TimeoutException e) {
				if (Logger.isDebugEnabled()) {
					Logger.debug("Timeout exception for request " + request + " timeout " + timeout + " retries " + retries);
				}
				connectOk = false;
				// The third timeout is rethrown unchanged.
				if (++retries == MAX_RETRIES) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException f) {
					// An interrupt only cuts the pause short; retrying continues.
					f.printStackTrace();
				}
			} catch (Exception e) {
				connectOk = false;
				// Any other exception on the third failure becomes a TimeoutException that carries
				// it as its cause.
				if (++retries == MAX_RETRIES) {
					throw (TimeoutException) new TimeoutException(e.toString()).initCause(e);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException f) {
					f.printStackTrace();
				}
			} finally {
				sem.release();
			}
		}
		if (Logger.isDebugEnabled()) {
			Logger.debug("Ended transact with request " + request);
		}
		return response;
	}

}
