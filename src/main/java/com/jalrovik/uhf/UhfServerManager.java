/*
 * Runs one process-wide coordinator for a concentrator's UHF readers. It switches between an
 * online processor that talks to the server and an offline one, and keeps reader creation, lights
 * and status reports in step with the current mode. initialize must run first: it builds the
 * executors, starts the local items processor thread and begins offline. startWorking then loads
 * configuration, calls connectionEstablished to go online and create readers, and schedules the
 * periodic checkers. Batch calls are forwarded to whichever processor the last mode switch
 * installed, and goOnline and goOffline swap that processor together with offlineMode and
 * timeOffline under LOCK.
 */
package com.jalrovik.uhf;

import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.bl.uhf.WorkstationUHFReader;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;
import absgroup.exceptions.ServerArchipelException;

import com.jalrovik.ApplicationShutdown;
import com.jalrovik.config.ConfigurationManager;
import com.jalrovik.constants.Constants;
import com.jalrovik.cookie.CookieHandlerRunnable;
import com.jalrovik.cookie.CookieManager;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.dto.UhfConcentratorConfigurationResponseDTO;
import com.jalrovik.entities.TagFilterEntity;
import com.jalrovik.healthcheck.SystemHealthCheck;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.http.UhfStatusInfo;
import com.jalrovik.log.Logger;
import com.jalrovik.restclient.service.MultiReadScanBatchService;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;
import com.jalrovik.util.LicenseCheckerRunnable;
import com.jalrovik.util.SpeedWayConnectCheckerRunnable;
import com.jalrovik.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class UhfServerManager {

    /**
     * Period of the connection with server and licence checker, in seconds.
     */
    public static final long CONNECTION_CHECKER_PERIOD_SECONDS = 30;

    /**
     * Period of the SpeedWayConnect checker, in seconds.
     */
    public static final long SPEEDWAY_CONNECT_CHECKER_PERIOD_SECONDS = 60;

    @Autowired
    private UhfConcentratorConfigurationService uhfConcentratorConfigurationService;
    @Autowired
    private MultiReadScanBatchService multiReadScanBatchService;
    @Autowired
    private CookieHandlerRunnable cookieHandlerRunnable;
    @Autowired
    private ApplicationShutdown applicationShutdown;

    /**
     * Held by goOnline and goOffline so that processor, offlineMode, timeOffline and the local
     * items processor flag change as one step.
     */
    private final Object LOCK = new Object();
    /**
     * Starts true, and initialize also goes offline; it becomes false only in goOnline, or when
     * testConnection finds the server up.
     */
    private AtomicBoolean offlineMode = new AtomicBoolean(true);

    /**
     * Holds either an OnlineModeProcessor or an OfflineModeProcessor, and is null until initialize
     * runs goOffline, so batch calls must come after initialize.
     */
    private IUhfServerProcessor processor;
    private List<MultiReader> multiReaders;
    private ExecutorService localItemsExecutor;
    private ExecutorService lightsExecutorService;
    private ScheduledExecutorService uhfReaderStatusExecutor;
    /**
     * Once non-null, the one-minute status task is already scheduled, and later reader creation
     * does not schedule another.
     */
    private ScheduledFuture<?> readersStatusTask;
    private ScheduledExecutorService licenseCheckerExecutor;
    private ScheduledExecutorService speedwayConnectCheckerExecutor;
    private ScheduledExecutorService cookieHandlerExecutor;
    private ExecutorService systemHealthCheckExecutor;
    private ExecutorService multiReadersExecutorService;
    private LocalItemsProcessorRunnable localItemsProcessor;
    private boolean developerMode;

    // List that stores all uhf Tag filters from the UHFTagFilter DB table
    private List<TagFilterEntity> tagFilterList;

    // variable that stores the time when the offline mode was enabled
    private long timeOffline = -1;

    // Map that stores the time of the last batch scan per workstationID
    private ConcurrentMap<Long, Long> lastTimeScansPerWorkstation;

    private UhfServerManager() {
    }

    /**
     * The holder class is initialized the first time getInstance reads INSTANCE, and JVM class
     * initialization runs the constructor once even with concurrent callers.
     */
    private static final class SingletonHolder {
        private static final UhfServerManager INSTANCE = new UhfServerManager();
    }

    public static UhfServerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each call builds fresh executors, a fresh reader list and a fresh scan-time map. It ends in
     * goOffline, so the manager stays offline until connectionEstablished brings it online.
     */
    public void initialize(final boolean developerMode) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.initialize.");
        // Copied on write, so that the status task can iterate while readers are added or cleared.
        multiReaders = new CopyOnWriteArrayList<>();
        localItemsProcessor = new LocalItemsProcessorRunnable();
        localItemsExecutor = Executors.newSingleThreadExecutor();
        uhfReaderStatusExecutor = Executors.newSingleThreadScheduledExecutor();
        lightsExecutorService = Executors.newCachedThreadPool();
        this.developerMode = developerMode;
        // The processor thread starts right away, but goOffline below sets its process flag to
        // false until goOnline turns it on.
        localItemsExecutor.execute(localItemsProcessor);
        licenseCheckerExecutor = Executors.newSingleThreadScheduledExecutor();
        speedwayConnectCheckerExecutor = Executors.newSingleThreadScheduledExecutor();
        cookieHandlerExecutor = Executors.newSingleThreadScheduledExecutor();
        systemHealthCheckExecutor = Executors.newSingleThreadExecutor();
        multiReadersExecutorService = Executors.newCachedThreadPool();
        // key: workstationID, value: time of the last scan
        lastTimeScansPerWorkstation = new ConcurrentHashMap<>();
        goOffline(); //We initialize offline and wait for links to come up in order to go online
    }

    /**
     * Starts the work once the configuration is stored: the readers, the connection with server and
     * licence checker, the SpeedWayConnect checker, the cookie handler and the system health check.
     */
    public void startWorking() {
        // Configuration must be loaded before the concentrator code is read, both for the logger
        // here and when readers are fetched.
        ConfigurationManager.getInstance().initialize();
        try {
            Logger.initialize(ConfigurationManager.getInstance().getConcentratorCode());
        } catch (ServerArchipelException e) {
            // If the concentrator code cannot be read, the failure is only logged and start-up
            // goes on.
            Logger.log(e);
        }
        // reconnect = false makes connectionEstablished create readers from the server
        // configuration if none exist, whatever the local database holds.
        connectionEstablished(false);
        // The initial delay equals the period, so the first licence check runs 30 s after start
        // and the first SpeedWayConnect check runs 60 s after start.
        scheduleAndLogFailures(licenseCheckerExecutor, new LicenseCheckerRunnable(), CONNECTION_CHECKER_PERIOD_SECONDS);
        scheduleAndLogFailures(speedwayConnectCheckerExecutor, new SpeedWayConnectCheckerRunnable(), SPEEDWAY_CONNECT_CHECKER_PERIOD_SECONDS);
        scheduleAndLogFailures(cookieHandlerExecutor, cookieHandlerRunnable, CookieManager.COOKIE_HANDLER_PERIOD_SECONDS);
        // Runs once on its own thread; IOException and runtime failures are logged rather than
        // lost in the discarded future.
        systemHealthCheckExecutor.submit(() -> {
            try {
                SystemHealthCheck.createSystemHealthCheck(multiReaders);
            } catch (IOException | RuntimeException e) {
                Logger.log(e);
            }
        });
    }

    /**
     * A failed run is logged, so that it does not cancel the runs after it.
     */
    private void scheduleAndLogFailures(final ScheduledExecutorService executor, final Runnable runnable, final long periodSeconds) {
        // Only RuntimeException is caught, so an Error still ends later runs. Each single-thread
        // executor never runs two periods of the same task at once.
        executor.scheduleAtFixedRate(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Logger.log(e);
            }
        }, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    /**
     * The barcodes go to the current mode's processor first. After that call returns, the lights
     * pool blinks the reader's light asynchronously.
     */
    public void sendBarcodesToProcess(final MultiReadScanBatch batch, MultiReader mr, final Workstation w,
                                      final int subatch, final Set<UniqueItemDTO> barcodes) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.sendBarcodesToProcess. Workstation " + w
                + " subatch " + subatch + "barcodes " + barcodes);
        processor.sendBarcodesToProcess(Utils.createUhfDTO(w), batch, subatch, barcodes);
        lightsExecutorService.submit(() -> dropLightsReaders(mr));
    }

    public MultiReadScanBatch createMultiReadScanBatch(final MultiReadScanBatch batch) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.createMultiReadScanBatch. " + batch);
        // Returns whatever the current processor returns. A null batch fails on getWorkstation
        // before the processor is called.
        return processor.createMultiReadScanBatch(Utils.createUhfDTO(batch.getWorkstation()), batch);
    }

    public void deleteMultiReadScanBatch(final MultiReadScanBatch batch) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.deleteMultiReadScanBatch. MultiReadScanBatch batch " + batch);
        processor.deleteMultiReadScanBatch(Utils.createUhfDTO(batch.getWorkstation()), batch);
    }

    /**
     * online decides whether each reader is also written to the local database. The status task
     * starts one minute after the first call and then runs every minute.
     */
    private void createReaders(final List<WorkstationUHFReader> uhfReaders, final boolean online) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.createReaders " + uhfReaders + " --- " + online);

        for (final WorkstationUHFReader ur : uhfReaders) {
            createAndStartReader(online, ur);
        }
        // One status task covers every reader, however often readers are created again.
        if (readersStatusTask == null) {
            readersStatusTask = uhfReaderStatusExecutor.scheduleAtFixedRate(this::updateAllReadersStatus, 1, 1, TimeUnit.MINUTES);
        }
    }

    private void createAndStartReader(final boolean online, final WorkstationUHFReader ur) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.createAndStartReader. online " + online + " WorkstationUHFReader " + ur);
        addReaderInLocalDatabase(online, ur);
        final MultiReader mr = Utils.createMultiReader(ur);
        // Added to the list before startReader, so if startReader throws, the reader is still
        // listed for status checks and stopReaders.
        multiReaders.add(mr);
        mr.startReader();
    }

    private void addReaderInLocalDatabase(final boolean online, final WorkstationUHFReader ur) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.addReaderInLocalDatabase. online " + online + " WorkstationUHFReader " + ur);
        // Offline creation reads its readers from the local database, so only online creation
        // writes them back.
        if (online) {
            LocalDatabaseHandler.getInstance().addReader(ur.getWorkstation(), ur.getUhfReaderConfiguration());
        }
    }

    /**
     * Stops every reader on the multiReaders pool and clears the list at once without waiting;
     * callers join the returned futures to learn when each stop ended. A stop that throws is
     * logged at debug level, and its future still completes normally.
     */
    public List<CompletableFuture<Void>> stopReaders() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.stopReaders.");
        final List<CompletableFuture<Void>> stoppedReaders = new ArrayList<>();
        // Iterates the copy-on-write snapshot, so the clear below does not disturb the loop.
        for (MultiReader mr : multiReaders) {
            stoppedReaders.add(CompletableFuture.runAsync(() -> {
                try {
                    mr.stopReader();
                } catch (Exception e) {
                    Logger.debug("Problem stopping reader ");
                }
            }, multiReadersExecutorService));
        }
        multiReaders.clear();
        return stoppedReaders;
    }

    /**
     * Refreshes tag filters and goes online. It creates readers from the server only when none
     * exist and either no local configuration is stored or reconnect is false. Example: reconnect
     * true with a stored configuration leaves the reader list as it is, even if it is empty.
     */
    public void connectionEstablished(final boolean reconnect) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.connectionEstablished. reconnect " + reconnect);

        retrieveAndUpdateUHFTagFilterListFromOnlineDB();

        goOnline();
        if (!LocalDatabaseHandler.getInstance().hasLocalConfiguration() || !reconnect) {
            // Locking the list itself makes the empty check and the creation one step against
            // reconnecting, which locks the same object.
            synchronized (multiReaders) {
                if (multiReaders.isEmpty()) {
                    createReadersOnline();
                }
            }
        }
        UhfConsoleHeaderInfo.getInstance().refreshUhfHeaderInfo();
        // An immediate licence check, in addition to the scheduled ones, queued on the same
        // single-thread executor.
        licenseCheckerExecutor.submit(new LicenseCheckerRunnable());
    }

    private void createReadersOnline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.createReadersOnline.");
        final String concentratorCode = ConfigurationManager.getInstance().getConcentratorCode();
        // Fetches the configuration again, then creates readers with online = true, which also
        // writes each reader to the local database.
        final UhfConcentratorConfigurationResponseDTO cc = uhfConcentratorConfigurationService.retrieveUhfConcentratorConfiguration();
        // With no configuration, the concentrator is logged as missing, shutdown with
        // SHUTDOWN_ERROR is started, and no readers are created.
        if (cc == null) {
            Logger.error("Concentrator " + concentratorCode + " doesn't exist. Application will exit.");
            applicationShutdown.initializeShutdown(Constants.SHUTDOWN_ERROR);
            return;
        }
        // Each workstation and reader configuration pair becomes one WorkstationUHFReader, in the
        // order the service returned them.
        final List<WorkstationUHFReader> uhfReaders = cc.getWorkstationUhfReaderConfigurations().stream()
                .map(w -> Utils.createWorkstationUHFReader(w.getWorkstationEntity(), w.getReaderConfigurationEntity()))
                .collect(Collectors.toList());
        createReaders(uhfReaders, true);
    }

    private void createReadersOffline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.createReadersOffline.");
        // Uses the readers that earlier online creation stored locally.
        final List<WorkstationUHFReader> uhfReaders = LocalDatabaseHandler.getInstance().getReaders();
        createReaders(uhfReaders, false);
    }

    public void testConnection() throws ServerArchipelException {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.testConnection.");
        // Only the flag changes here; processor and timeOffline keep their values, and a check
        // that throws leaves the flag as it was.
        offlineMode.set(!processor.serverIsUpAndRunning());
    }

    public void connectionDropped() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.connectionDropped.");
        goOffline();
    }

    private void goOnline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.goOnline.");
        Logger.info("Start ONLINE mode");
        synchronized (LOCK) {
            Logger.info("Switching ONLINE");
            processor = new OnlineModeProcessor();
            offlineMode.set(false);
            // -1 marks online; signalLights reads timeOffline only while offline.
            timeOffline = -1;
            enableLocalItemsProcessor();
        }
        // Runs after the lock is released. It only does work now because offlineMode is already
        // false, and updateAllReadersStatus returns early while offline.
        updateAllReadersStatus();
    }

    // Method used to retrieve the uhf tag filter list from the online db and to update the local db with it
    private void retrieveAndUpdateUHFTagFilterListFromOnlineDB() {
        try {
            tagFilterList = uhfConcentratorConfigurationService.getUhfTagFilterList();
            LocalDatabaseHandler.getInstance().updateTagFilters(tagFilterList);
        } catch (final RuntimeException e) {
            Logger.log(e);
        }
    }

    /**
     * notifyAll must be called while holding the handler's monitor, or it throws
     * IllegalMonitorStateException. Setting the flag under that same monitor lets a thread waiting
     * on it wake and see the new value.
     */
    private void enableLocalItemsProcessor() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.enableLocalItemsProcessor.");
        synchronized (LocalDatabaseHandler.getInstance()) {
            localItemsProcessor.setShouldProcessItems(true);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
    }

    private void goOffline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.goOffline.");
        Logger.info("Switch to OFFLINE mode");
        synchronized (LOCK) {
            Logger.info("Switching OFFLINE");
            processor = new OfflineModeProcessor();
            offlineMode.set(true);
            // This switch time decides the yellow or red choice in signalLights; the console's
            // last-connection time is read from the clock separately on the next line.
            timeOffline = System.currentTimeMillis();
            UhfConsoleHeaderInfo.getInstance().setTimeOfLastConnection(System.currentTimeMillis());
            disableLocalItemsProcessor();
        }
    }

    /**
     * Uses the same monitor as enableLocalItemsProcessor, so a thread waiting on it wakes and sees
     * the flag now false.
     */
    private void disableLocalItemsProcessor() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.disableLocalItemsProcessor.");
        synchronized (LocalDatabaseHandler.getInstance()) {
            localItemsProcessor.setShouldProcessItems(false);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
    }

    public void shutdownLocalItemsProcessor() {
        // Returns at once if initialize never ran or the executor is already shut down, so a
        // second call does nothing.
        if (localItemsExecutor == null || localItemsExecutor.isShutdown() || localItemsExecutor.isTerminated()) return;
        // Sets the flags and wakes any thread waiting on the handler monitor, so a blocked
        // processor thread wakes up and ends its loop before shutdown.
        synchronized (LocalDatabaseHandler.getInstance()) {
            localItemsProcessor.setShouldProcessItems(true);
            localItemsProcessor.setShouldStop(true);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
        // Waits up to five seconds for the processor thread to finish its loop.
        shutdownExecutor(localItemsExecutor);
    }

    public void shutdownUhfReaderStatusExecutor() {
        shutdownExecutor(uhfReaderStatusExecutor);
    }

    public void shutdownLightExecutorService() {
        shutdownExecutor(lightsExecutorService);
    }

    public List<MultiReader> getMultiReaders() {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.getMultiReaders. Multireaders: " + multiReaders);
        // Returns the live list, not a copy, so callers that add or clear entries change the
        // manager's readers.
        return multiReaders;
    }

    public boolean isOffline() {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.isOffline. Offline " + offlineMode.get());
        return offlineMode.get();
    }

    public LocalItemsProcessorRunnable getLocalItemsProcessor() {
        return localItemsProcessor;
    }

    private void updateAllReadersStatus() {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.updateStatusReaders. offlineMode " + offlineMode + " multiReaders " + multiReaders);
        // Skips all work while offline or before any reader exists. It is called each minute by
        // the scheduled task and once after each goOnline.
        if (offlineMode.get() || multiReaders == null || multiReaders.isEmpty()) return;
        for (final MultiReader m : multiReaders) {
            calculateAndUpdateReaderStatus(m);
        }
    }

    private void calculateAndUpdateReaderStatus(final MultiReader m) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.updateStatusForMultiReader. MultiReader " + m);
        // 1 means connected and -1 otherwise; updateReaderStatus maps 1 to CONNECTED and any other
        // value to DISCONNECTED.
        final int status = m.isReaderConnected() ? 1 : -1;
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.updateStatusForMultiReader. status " + status);
        updateReaderStatus(m.getWorkstationUHFReader(), status);
    }

    /**
     * The console entry, keyed by IP address and port, is updated in every mode, before the online
     * check below.
     */
    public void updateReaderStatus(final WorkstationUHFReader workstationUHFReader, final int readerStatus) {
        UhfConsoleHeaderInfo.getInstance().setReaderStatus(workstationUHFReader.getUhfReaderConfiguration().getIpAddress(),
                workstationUHFReader.getUhfReaderConfiguration().getPortNumber(),
                readerStatus == 1 ? UhfStatusInfo.Status.CONNECTED : UhfStatusInfo.Status.DISCONNECTED);
        // Status is sent only while online, for the one reader configuration ID.
        if (!offlineMode.get()) {
            try {
                uhfConcentratorConfigurationService.updateStatusForUnattendedUhfReaderConfiguration(
                        Collections.singletonList(workstationUHFReader.getUhfReaderConfiguration().getID()), readerStatus);
            } catch (final RuntimeException e) {
                // A server failure is only logged, so the console update stands and the caller
                // continues.
                Logger.log(e);
            }
        }
    }

    /**
     * Online shows green. Offline shows yellow for the first 1800000 ms, which is 30 minutes,
     * after goOffline, and red after that. Example: offline for 10 minutes gives a difference of
     * 600000, which is below 1800000, so yellow.
     */
    public void signalLights(final MultiReader mr, final boolean state) {
        if (offlineMode.get()) {
            if (System.currentTimeMillis() - timeOffline < 1800000) {
                signalLightDevice(mr, MultiReader.YELLOW_LIGHT, state);
            } else {
                signalLightDevice(mr, MultiReader.RED_LIGHT, state);
            }
        } else {
            signalLightDevice(mr, MultiReader.GREEN_LIGHT, state);
        }
    }

    /**
     * Turns the light off, pauses 100 ms and turns it on again, choosing the colour from the mode
     * at each call; if the mode changes during the pause, the light turned on differs from the one
     * turned off.
     */
    private void dropLightsReaders(final MultiReader mr) {
        try {
            signalLights(mr, false);
            Thread.sleep(100);
            signalLights(mr, true);
        } catch (InterruptedException ie) {
            if (Logger.isDebugEnabled())
                Logger.debug("Called UhfServerManager.dropLightsReaders. MultiReader " + mr);
        }
    }

    public void signalLightDevice(final MultiReader mr, final int light, final boolean state) {
        // Values other than the three light constants match no case and change nothing.
        switch (light) {
            case MultiReader.RED_LIGHT:
                mr.enableRedLight(state);
                break;
            case MultiReader.YELLOW_LIGHT:
                mr.enableYellowLight(state);
                break;
            case MultiReader.GREEN_LIGHT:
                mr.enableGreenLight(state);
                break;
        }
    }

    public void reconnecting() {
        // Builds readers from the local database, without writing them back, and only when none
        // exist. It locks the list just as connectionEstablished does, so the two cannot both
        // create readers.
        synchronized (multiReaders) {
            if (multiReaders.isEmpty()) {
                createReadersOffline();
            }
        }
    }

    public void updateReadersStatusForShutdown() {
       // Delegates to whichever mode processor was installed last.
       processor.updateReadersStatusForShutdown();
    }

    // ---------------------------- Getters -----------------------------------------------

    public ConcurrentMap<Long, Long> getLastTimeScansPerWorkstation() {
        return lastTimeScansPerWorkstation;
    }

    public void updateLastTimeScansPerWorkstation(long workstationID, long time) {
        // A later time overwrites the earlier one for the same workstation ID.
        lastTimeScansPerWorkstation.put(workstationID, time);
    }

    public List<TagFilterEntity> getTagFilterList() {
        // Returns the in-memory list, which stays null until the first successful fetch in
        // connectionEstablished.
        return tagFilterList;
    }

    /**
     * Registers the items on the server; a failed call, or no batch to register them in, throws.
     */
    public void registerScannedItems(final UhfDTO uhfDTO, final MultiReadScanBatch batch, final int antennaNo,
                                     final Set<UniqueItemDTO> items) throws ServerArchipelException {
        try {
            multiReadScanBatchService.registerScannedItems(new ScannedItemsDTO(uhfDTO, batch.getID(), antennaNo, items));
        } catch (final RuntimeException e) {
            // The message embeds the cause's toString, and the cause itself is not passed to the
            // new exception.
            throw new ServerArchipelException("Registering scanned items failed: " + e);
        }
    }

    public MultiReadScanBatchService getMultiReadScanBatchService() {
        return multiReadScanBatchService;
    }

    public UhfConcentratorConfigurationService getUhfConcentratorConfigurationService() {
        return uhfConcentratorConfigurationService;
    }

    public void shutdownConnectionWithServerAndLicenseChecker() {
        shutdownExecutor(licenseCheckerExecutor);
    }

    public void shutdownSpeedwayConnectChecker() {
        shutdownExecutor(speedwayConnectCheckerExecutor);
    }

    public void shutdownCookieHandler() {
        shutdownExecutor(cookieHandlerExecutor);
    }

    public void shutdownSystemHealthCheck() {
        shutdownExecutor(systemHealthCheckExecutor);
    }

    public void shutdownMultiReadersExecutorServiceHandler() {
        shutdownExecutor(multiReadersExecutorService);
    }

    /**
     * Stops new tasks and waits up to five seconds without calling shutdownNow, so tasks still
     * running after that keep running. An interrupt while waiting is only logged.
     */
    private void shutdownExecutor(final ExecutorService executor) {
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }
}
