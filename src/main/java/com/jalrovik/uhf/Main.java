/*
 * Starts and stops the concentrator process. Startup reads command-line flags, loads configuration
 * and logging, sets up the UHF server manager and the app server proxy, records the version unless
 * in developer mode, connects, then starts the reconnection, RMI call, license check and HTTP
 * console tasks. Shutdown stops readers and background work in a fixed order and closes the local
 * database.
 */
package com.jalrovik.uhf;

import absgroup.bl.Version;
import absgroup.bl.VersionDto;
import absgroup.bl.VersionEnum;
import absgroup.exceptions.ServerArchipelException;
import absgroup.proxy.AppServerNotFoundException;
import absgroup.util.ABSFolders;
import absgroup.util.SingletonException;

import com.jalrovik.config.ConfigurationManager;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.http.java.JettyServerRestartRunnable;
import com.jalrovik.http.java.UhfConsoleHeaderInfo;
import com.jalrovik.log.Logger;
import com.jalrovik.proxy.ConnectionRetryThread;
import com.jalrovik.proxy.ProxyUhfAppServer;
import com.jalrovik.test.RmiCallsGeneratorThread;
import com.jalrovik.util.LicenseCheckerRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Main {
    private static boolean developerMode;
    private static ConnectionRetryThread reconnectionThread;
    private static JettyServerRestartRunnable jettyServer;
    private static LicenseCheckerRunnable licenseCheckerRunnable;
    private static ScheduledExecutorService jettyExecutorService;
    private static ScheduledExecutorService licenseCheckerService;
    /**
     * Makes shutdown run once: the hook and an explicit shutdownAndExit call both go through
     * shutdown, and a later call returns early.
     */
    private static AtomicBoolean wasShutdown = new AtomicBoolean(false);
    private static VersionDto version;

    public static void main(String[] args) {
        try {
            Logger.info("Start Concentrator");
            // The hook calls the no-exit variant because calling System.exit from a shutdown hook,
            // while the JVM is already exiting, blocks forever.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownNoExit()));
            readArguments(args);
            Logger.info("Starting application using classpath: \r\n" + System.getProperty("java.class.path"));
            initializeVariables();
            if (!developerMode) {
                fetchUhfVersion();
            }
            connectToAppServer();
            UhfConsoleHeaderInfo.getInstance().refreshUhfHeaderInfo();
            startThreadsAndRunnables();
        } catch (Throwable e) {
            Logger.log(e);
        }
    }

    private static void fetchUhfVersion() throws ClassNotFoundException, ServerArchipelException {
        // Loads the version class so it is available to the version lookup
        Class.forName(VersionEnum.UHFSERVER.getClassToInstantiate());
        ArrayList<VersionDto> lvoUhfServerVersion = Version.getInstance().fillVersionGeneric(Logger.getErrorLog(), VersionEnum.UHFSERVER);
        // The first entry is taken as this server's version; an empty list throws
        // IndexOutOfBoundsException, which main logs.
        version = lvoUhfServerVersion.get(0);
        Logger.log("UhfServer started with version:" + version.toString(), Logger.LogSeverity.INFO);
    }

    private static void connectToAppServer() {
        try {
            ProxyUhfAppServer.getInstance().connectToAppServer(false);
        } catch (AppServerNotFoundException anf) {
            Logger.log(anf);
        }
    }

    private static void startThreadsAndRunnables() {
        reconnectionThread.start();
        RmiCallsGeneratorThread rmiGeneratorRunnable = new RmiCallsGeneratorThread(5000);
        rmiGeneratorRunnable.start();
        // Runs the license check immediately, then every 24 hours on its own single-thread
        // executor.
        licenseCheckerService.scheduleAtFixedRate(licenseCheckerRunnable, 0, 24, TimeUnit.HOURS);
        startJettyServerAndVerifyPort();
    }

    private static void initializeVariables() throws IOException, ServerArchipelException, SingletonException {
        ConfigurationManager.getInstance().initialize();
        // Configuration must be initialized first, because the logger is set up with the
        // concentrator code it provides.
        Logger.initialize(ConfigurationManager.getInstance().getConcentratorCode());
        Logger.info("Concentrator started");
        UhfServerManager.getInstance().initialize(developerMode);
        reconnectionThread = new ConnectionRetryThread();
        jettyExecutorService = Executors.newSingleThreadScheduledExecutor();
        licenseCheckerService = Executors.newSingleThreadScheduledExecutor();
        jettyServer = new JettyServerRestartRunnable();
        licenseCheckerRunnable = new LicenseCheckerRunnable();
        new ProxyUhfAppServer(ConfigurationManager.getInstance().getAvailableServers());
        ProxyUhfAppServer.getInstance().addConnectionAwareListener(UhfServerManager.getInstance());
        ProxyUhfAppServer.getInstance().addConnectionAwareListener(reconnectionThread);
        UhfConsoleHeaderInfo.getInstance().setConcentratorCode("");
        UhfConsoleHeaderInfo.getInstance().setConcentratorDescription("");
        UhfConsoleHeaderInfo.getInstance().setPlantCode("");
        UhfConsoleHeaderInfo.getInstance().setPlantName("");
    }

    static void startJettyServerAndVerifyPort() {
        // Without a stored general configuration the console is not started and only an
        // informational message is logged.
        if (LocalDatabaseHandler.getInstance().getGeneralConfiguration() != null) {
            int consolePort = LocalDatabaseHandler.getInstance().getGeneralConfiguration().getPort();
            // Ports outside 1..65535 throw; for example 0 throws, while 8080 schedules the Jetty
            // runnable to start at once on its executor.
            if (consolePort < 1 || consolePort > 65535) {
                throw new RuntimeException("Console http port is not set or the value is out of range!");
            }
            jettyExecutorService.schedule(jettyServer, 0, TimeUnit.MICROSECONDS);
        } else {
            Logger.info("The first time when the console starts, it needs to established a connection to the ABSSolute server.");
        }
    }

    public static void shutdownNoExit() {
        shutdown(false);
    }

    public static void shutdownAndExit() {
        shutdown(true);
    }

    private static void shutdown(boolean exit) {
        if (wasShutdown.get()) {
            return;
        }
        wasShutdown.set(true);
        Logger.info("Shutdown started");
        // Reader status is updated while the readers are still running, then the readers and the
        // background executors are stopped before the local database is closed.
        UhfServerManager.getInstance().updateReadersStatusForShutdown();
        UhfServerManager.getInstance().stopReaders();
        UhfServerManager.getInstance().shutdownUhfReaderStatusExecutor();
        UhfServerManager.getInstance().shutdownLocalItemsProcessor();
        UhfServerManager.getInstance().shutdownLightExecutorService();
        LocalDatabaseHandler.getInstance().closeDatabase();
        jettyServer.shutdown();
        jettyExecutorService.shutdown();
        reconnectionThread.shutdown();
        try {
            // Waits at most 5000 ms for the reconnection thread to finish; an interrupt is logged
            // and shutdown continues.
            reconnectionThread.join(5000);
        } catch (InterruptedException e) {
            Logger.log(e);
        }
        Logger.info("Shutdown finished");
        Logger.info("Concentrator stopped");
        if (exit) {
            System.exit(1);
        }
    }

    private static void readArguments(String[] args) {
        if (args.length > 0) {
            for (String argument : args) {
                // Flags match exactly and case-sensitively; -I marks the installation as
                // installed, -D enables developer mode, and any other argument is ignored.
                if ("-I".equals(argument)) {
                    ABSFolders.getInstance().setInstalled(true);
                }
                if ("-D".equals(argument)) {
                    developerMode = true;
                }
            }
        }
    }

    /**
     * Null in developer mode or if startup failed before the version was read.
     */
    public static VersionDto getVersion() {
        return version;
    }
}
