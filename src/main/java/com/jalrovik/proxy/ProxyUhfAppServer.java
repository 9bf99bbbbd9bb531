package com.jalrovik.proxy;

import absgroup.bl.applicationaccess.ReportServerCluster;
import absgroup.bl.plant.Plant;
import absgroup.bl.session.AppServerStoppedException;
import absgroup.bl.session.IAppServerCommon;
import absgroup.bl.session.UserDisconnectedException;
import absgroup.bl.uhf.IUhfMgr;
import absgroup.exceptions.ServerArchipelException;
import absgroup.proxy.AppServerNotFoundException;
import absgroup.proxy.IAppServerMgr;
import absgroup.proxy.IRemoteBridge;
import absgroup.proxy.IRemoteBridgeClientInvoker;
import absgroup.proxy.ProxyAppServer;
import absgroup.proxy.ProxyAppServerCommon;
import absgroup.proxy.ProxyAppServerUtils;
import absgroup.proxy.RemoteBridgeProxy;
import absgroup.proxy.RemoteInvocation;
import absgroup.proxy.RemoteInvocationResult;
import absgroup.util.ServerConfiguration;
import absgroup.util.SingletonException;

import com.jalrovik.log.Logger;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.naming.NamingException;

public class ProxyUhfAppServer implements IAppServerCommon, IRemoteBridgeClientInvoker {

	/**
	 * Set only when construction succeeds, and while it is non-null any further construction
	 * throws SingletonException.
	 */
	private static ProxyUhfAppServer proxyAppServer = null;
	private IRemoteBridge remoteBridge;

	private ServerConfiguration currentServerConfiguration;
	private List<ServerConfiguration> availableServers;

	/**
	 * A single permit held for the whole of a connect: an initial connect takes it inside
	 * connectToAppServer, and a reconnect takes it in reConnect before calling in.
	 */
	private Semaphore semConnectToAppServer = new Semaphore(1);

	/**
	 * Lets one thread at a time run the reconnect path, and is always taken before
	 * semConnectToAppServer so both paths lock in the same order.
	 */
	private Semaphore semReconnect = new Semaphore(1);

	// The thread inside connectToAppServer, which holds semConnectToAppServer.
	private volatile Thread connectingThread;

	/**
	 * Set true when a connect succeeds and cleared at the start of each invoke, and reConnect
	 * reads it so threads queued behind a successful reconnect skip their own.
	 */
	private boolean clientReconnected = false;

	/**
	 * Only read and written through its accessors, and no other code here changes it.
	 */
	private boolean connectionUpAndRunning = false;

	/**
	 * Wrapped so that listeners can be added and removed from several threads.
	 */
	private List<IConnectionAwareListener> listeners = Collections.synchronizedList(new ArrayList<IConnectionAwareListener>());

	/**
	 * Built on demand and cleared by resetProxyObjectsToNull before each server attempt, so a
	 * fresh proxy is made after a switch.
	 */
	private IAppServerMgr appServerMgr;
	private IUhfMgr uhfMgr;

	public ProxyUhfAppServer(List<ServerConfiguration> availableServers) throws SingletonException {
		if (proxyAppServer != null) {
			throw new SingletonException();
		}
		this.availableServers = availableServers;
		if (Logger.isDebugEnabled()) {
			Logger.debug(Thread.currentThread().getName() + " ProxyAppServer init " + (availableServers == null ? "-" : "" + availableServers.size()));
		}
		// The size is logged before this check, so a null or empty list still appears in the debug
		// line as "-" or "0".
		if (availableServers == null || availableServers.isEmpty()) {
			throw new IllegalArgumentException("Server configuration does not exist!");
		} else {
			proxyAppServer = this;
		}
	}

	public static ProxyUhfAppServer getInstance() {
		return proxyAppServer;
	}

	public String getSysUserName(long sysUserID) {
		return null;
	}

	public String getCompanyShortName() {
		return null;
	}

	public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
		return new HashMap<>();
	}

	public Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		throw new RuntimeException("Method not implemented!!!");
	}

	@Override
	public int getReferenceWeek() throws Exception {
		throw new RuntimeException("Method not implemented!!!");
	}

	@Override
	public int getReferenceYear() throws Exception {
		throw new RuntimeException("Method not implemented!!!");
	}

	public Locale getCustomerLocale() throws Exception {
		return Locale.getDefault();
	}

	public void addConnectionAwareListener(IConnectionAwareListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionAwareListener(IConnectionAwareListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run on the thread doing the connect, so a listener that blocks also delays that
	 * connect.
	 */
	private void fireConnectionEstablished(boolean reconnect) {
		for (IConnectionAwareListener l : listeners) {
			l.connectionEstablished(reconnect);
		}
	}

	private void fireConnectionDropped(RemoteInvocation i) {
		for (IConnectionAwareListener l : listeners) {
			l.connectionDropped(i);
		}
	}

	private void fireReconnecting() {
		for (IConnectionAwareListener l : listeners) {
			l.reconnecting();
		}
	}

	/**
	 * Invoker of remote calls
	 */
	public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
		try {
			// Cleared before each call so that, if this call fails, reConnect reconnects instead
			// of taking an earlier success as covering it.
			clientReconnected = false;
			RemoteInvocationResult rir = remoteBridge.invoke(invocation);
			// rethrow the throwable returned by the server
			if (rir != null && rir.getThrowable() != null) {
				// Server-side errors come back inside the result rather than as a failed call: an
				// Exception is rethrown as it is, and any other Throwable is wrapped, keeping only
				// its message.
				if (rir.getThrowable() instanceof Exception) {
					throw (Exception) rir.getThrowable();
				} else {
					throw new Exception(rir.getThrowable().getMessage());
				}
			} else {
				return rir;
			}
		} catch (RemoteException | UserDisconnectedException | AppServerStoppedException ex) {
			// connection-related failure: rethrow if it cannot be recovered, otherwise reconnect and retry once
			if (!ProxyAppServer.reconnectable(ex)) {
				if (Logger.isDebugEnabled()) {
					Logger.debug("Remote call failed, first attempt, reconnect impossible. Cause: " + ex.getMessage());
				}
				Logger.log(ex);
				throw ex;
			}
			// Any exception from the retry, including one the server returned, lands in the catch
			// below and ends in an empty result and a connectionDropped event instead of being
			// thrown.
			this.reConnect();
			try {
				RemoteInvocationResult rir = remoteBridge.invoke(invocation);
				// rethrow the throwable returned by the server
				if (rir != null && rir.getThrowable() != null) {
					if (rir.getThrowable() instanceof Exception) {
						throw (Exception) rir.getThrowable();
					} else {
						throw new Exception(rir.getThrowable().getMessage());
					}
				} else {
					return rir;
				}
			} catch (Exception re) {
				clientReconnected = false;
				fireConnectionDropped(invocation);
				if (Logger.isDebugEnabled()) {
					Logger.debug("Remote call failed, 2nd attempt. Cause: " + ex.getMessage());
				}
				Logger.log(ex);
				return new RemoteInvocationResult(); // return empty result - DO NOT ever THROW EXCEPTIONS AND EXIT IF YOU ARE IN EXCEPTION CATCH
			}
		}
	}

	/**
	 * Reconnects to AppServer unless another thread has already reconnected.
	 */
	public void reConnect() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(Thread.currentThread().getName() + " ProxyAppServer reConnect " + (availableServers == null ? "-" : "" + availableServers.size()));
		}
		// Checked again once both permits are held, so threads queued behind a successful
		// reconnect skip their own. Permits are taken as semReconnect then semConnectToAppServer
		// and released in reverse order, each only if it was taken. A remote call that fails inside
		// connectToAppServer comes here on the thread that holds the connect permit already, and
		// does not wait for it.
		if (!clientReconnected && connectingThread != Thread.currentThread()) {
			// Counts the permits actually obtained, so an interrupt during the second acquire
			// releases only semReconnect.
			int permitsTaken = 0;
			try {
				semReconnect.acquire();
				permitsTaken++;
				semConnectToAppServer.acquire();
				permitsTaken++;
				if (!clientReconnected) {
					connectToAppServer(true);
					clientReconnected = true;
				}
			} catch (AppServerNotFoundException ex) {
				Logger.log(ex);
			} catch (Exception ex) {
				Logger.log(ex);
			} finally {
				if (permitsTaken == 2) {
					semConnectToAppServer.release();
				}
				if (permitsTaken > 0) {
					semReconnect.release();
				}
			}
		}
	}

	public void connectToAppServer(boolean isReconnect) throws AppServerNotFoundException {
		// On a reconnect the caller already holds semConnectToAppServer, so the permit counts as
		// held from the start and is not released here.
		boolean permitHeld = isReconnect;
		try {
			if (!isReconnect) {
				semConnectToAppServer.acquire();
				permitHeld = true;
			}
			// Recorded so that a remote call made on this thread during the connect, such as
			// getServerShutDownTime, reaches reConnect, which then skips instead of waiting on the
			// permit this thread holds.
			connectingThread = Thread.currentThread();
			// The first connect starts from the first listed server, and later connects start from
			// the last server used.
			if (currentServerConfiguration == null) {
				currentServerConfiguration = availableServers.get(0);
			}

			List<ServerConfiguration> sortedServers = ProxyAppServerUtils.getSortedAvailableServers(availableServers, currentServerConfiguration
					.getNSServer(), currentServerConfiguration.getNSPort());

			String serverName = "";
			int portNumber = 0;
			// Cleared so that, if every candidate fails, the null check after the loop reports
			// that no server was found.
			remoteBridge = null;

			for (ServerConfiguration serverConfiguration : sortedServers) {

				try {

					resetProxyObjectsToNull();
					serverName = serverConfiguration.getNSServer();
					portNumber = serverConfiguration.getNSPort();

					// A failed lookup raises NamingException, which is caught below so the loop
					// moves on to the next server.
					remoteBridge = ProxyAppServerCommon.retreiveRemoteBridge(true, serverName, portNumber);

					if (Logger.isDebugEnabled()) {
						Logger.debug("Remote bridge : " + remoteBridge);
						Logger.debug("Server shut down time : " + getAppServerMgr().getServerShutDownTime());
					}

					// on initial connect, skip servers that are shutting down
					if (isReconnect || remoteBridge == null || getAppServerMgr().getServerShutDownTime() == null) {
						// Example: on an initial connect with servers A and B, where A reports a
						// shutdown time, A is skipped and its bridge cleared, and B becomes
						// current if it yields a bridge.
						currentServerConfiguration = serverConfiguration;

						if (remoteBridge != null) {
							Logger.info("Connection with the application server " + serverConfiguration + " established");

							clientReconnected = true;
							fireConnectionEstablished(isReconnect);
							break;

						} else {
							Logger.error("attempt to reconnect to server " + serverConfiguration + " failed");
						}

					} else {
						// A skipped server leaves no bridge behind.
						remoteBridge = null;
					}

				} catch (NamingException ne) {
					if (Logger.isDebugEnabled()) {
						Logger.debug("Cannot find AppServer at " + serverName + ":" + portNumber);
					}
				}

			}

			// no server could be connected to
			if (remoteBridge == null) {
				// Listeners are told that a retry is pending before the failure is thrown to the
				// caller.
				fireReconnecting();
				throw new AppServerNotFoundException("Cannot find any AppServer for connecting.");
			}

		} catch (InterruptedException e) {
			// Interruption ends the attempt with no connection, and the caller is told so.
			Thread.currentThread().interrupt();
			throw new AppServerNotFoundException("Interrupted before connecting to an AppServer.");
		} finally {
			// State is cleared only if the permit was obtained, so an interrupt during the initial
			// acquire leaves another thread's connectingThread untouched.
			if (permitHeld) {
				connectingThread = null;
				if (!isReconnect) {
					semConnectToAppServer.release();
				}
			}
		}

	}

	private void resetProxyObjectsToNull() {
		appServerMgr = null;
		uhfMgr = null;
	}

	public IAppServerMgr getAppServerMgr() {
		if (appServerMgr == null) {
			appServerMgr = getProxyWithoutSession(IAppServerMgr.class);
		}
		return appServerMgr;
	}

	/**
	 * Each manager proxy gets this object as its invoker, with no session attached.
	 */
	private <T> T getProxyWithoutSession(Class<T> mgrClass) {
		return createProxy(mgrClass, this);
	}

	public static final <T> T createProxy(Class<T> mgrClass, IRemoteBridgeClientInvoker invoker) {
		return (T) Proxy.newProxyInstance(mgrClass.getClassLoader(), new Class[] { mgrClass }, new RemoteBridgeProxy(mgrClass, invoker, null, null));
	}

	public IUhfMgr getUhfMgr() {
		if (uhfMgr == null) {
			// Checked again inside the lock so that two threads racing here build only one proxy.
			synchronized (IUhfMgr.class) {
				if (uhfMgr == null) {
					uhfMgr = getProxyWithoutSession(IUhfMgr.class);
				}
			}
		}
		return uhfMgr;
	}

	public boolean isClientReconnected() {
		return clientReconnected;
	}

	public boolean isConnectionUpAndRunning() {
		return connectionUpAndRunning;
	}

	public void setConnectionUpAndRunning(boolean connectionUpAndRunning) {
		this.connectionUpAndRunning = connectionUpAndRunning;
	}

}
