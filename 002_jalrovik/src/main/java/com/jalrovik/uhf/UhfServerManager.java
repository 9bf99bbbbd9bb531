package com.jalrovik.uhf;

import absgroup.bl.Version;
import absgroup.bl.VersionDto;
import absgroup.bl.VersionEnum;
import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.bl.uhf.UHFTagFilter;
import absgroup.bl.uhf.UhfAntennaConfiguration;
import absgroup.bl.uhf.UhfReaderConfiguration;
import absgroup.bl.uhf.WorkstationUHFReader;
import absgroup.dto.uhf.ConcentratorConfigurationDTO;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;
import absgroup.exceptions.InvalidVersionException;
import absgroup.exceptions.ServerArchipelException;
import absgroup.proxy.RemoteInvocation;

import com.jalrovik.config.ConfigurationManager;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.http.java.UhfConsoleHeaderInfo;
import com.jalrovik.log.Logger;
import com.jalrovik.proxy.IConnectionAwareListener;
import com.jalrovik.proxy.ProxyUhfAppServer;
import com.jalrovik.util.LicenseCheckerRunnable;
import com.jalrovik.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Singleton that switches between online and offline processors as the server connection comes and
 * goes. It also owns the readers and the background executors.
 */
public class UhfServerManager implements IConnectionAwareListener {

    private final Object LOCK = new Object();
    private AtomicBoolean offlineMode = new AtomicBoolean(true);

    private IUhfServerProcessor processor;
    private List<MultiReader> multiReaders;
    private ExecutorService localItemsExecutor;
    private ExecutorService lightsExecutorService;
    private ScheduledExecutorService uhfReaderStatusExecutor;
    private ExecutorService licenseCheckerExecutor;
    private LocalItemsProcessorRunnable localItemsProcessor;
    private boolean developerMode;

    // List that stores all uhf Tag filters from the UHFTagFilter DB table
    private List<UHFTagFilter> tagFilterList;

    // variable that stores the time when the offline mode was enabled
    private long timeOffline = -1;

    // Map that stores the time of the last batch scan per workstationID
    private ConcurrentMap<Long, Long> lastTimeScansPerWorkstation;

    private UhfServerManager() {
    }

    /**
     * The holder class creates the instance on the first getInstance call. Class initialisation
     * makes that creation thread-safe.
     */
    private static final class SingletonHolder {
        private static final UhfServerManager INSTANCE = new UhfServerManager();
    }

    public static UhfServerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Must be called before any other method, because the readers, executors and maps stay null
     * until then.
     */
    public void initialize(final boolean developerMode) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.initialize.");
        multiReaders = new ArrayList<>();
        localItemsProcessor = new LocalItemsProcessorRunnable();
        localItemsExecutor = Executors.newSingleThreadExecutor();
        uhfReaderStatusExecutor = Executors.newSingleThreadScheduledExecutor();
        lightsExecutorService = Executors.newCachedThreadPool();
        this.developerMode = developerMode;
        localItemsExecutor.execute(localItemsProcessor);
        licenseCheckerExecutor = Executors.newCachedThreadPool();
        // key: workstationID, value: time of the last scan
        lastTimeScansPerWorkstation = new ConcurrentHashMap<>();
        // Starts with the offline processor, so batches can be handled before the first connection
        // is established.
        goOffline(); //We initialize offline and wait for links to come up in order to go online
    }

    public void sendBarcodesToProcess(final MultiReadScanBatch batch, MultiReader mr, final Workstation w,
                                      final int subatch, final Set<UniqueItemDTO> barcodes) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.sendBarcodesToProcess. Workstation " + w
                + " subatch " + subatch + "barcodes " + barcodes);
        // Uses whichever processor the current mode installed. The field is read without LOCK.
        processor.sendBarcodesToProcess(Utils.createUhfDTO(w), batch, subatch, barcodes);
        // The flicker runs on the lights pool so the 100 ms sleep never holds up the caller.
        lightsExecutorService.submit(() -> dropLightsReaders(mr));
    }

    public MultiReadScanBatch createMultiReadScanBatch(final MultiReadScanBatch batch) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.createMultiReadScanBatch. " + batch);
        return processor.createMultiReadScanBatch(Utils.createUhfDTO(batch.getWorkstation()), batch);
    }

    public void deleteMultiReadScanBatch(final MultiReadScanBatch batch) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.deleteMultiReadScanBatch. MultiReadScanBatch batch " + batch);
        processor.deleteMultiReadScanBatch(Utils.createUhfDTO(batch.getWorkstation()), batch);
    }

    private void createReaders(final List<WorkstationUHFReader> uhfReaders, final boolean online) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.createReaders " + uhfReaders + " --- " + online);

        for (final WorkstationUHFReader ur : uhfReaders) {
            createAndStartReader(online, ur);
        }
        uhfReaderStatusExecutor.scheduleAtFixedRate(this::updateAllReadersStatus, 1, 1, TimeUnit.MINUTES);
    }

    private void createAndStartReader(final boolean online, final WorkstationUHFReader ur) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.createAndStartReader. online " + online + " WorkstationUHFReader " + ur);
        addReaderInLocalDatabase(online, ur);
        final MultiReader mr = Utils.createMultiReader(ur);
        multiReaders.add(mr);
        mr.startReader();
    }

    private void addReaderInLocalDatabase(final boolean online, final WorkstationUHFReader ur) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.addReaderInLocalDatabase. online " + online + " WorkstationUHFReader " + ur);
        // Offline readers are loaded from the local database, so they are written back only when
        // created online.
        if (online) {
            LocalDatabaseHandler.getInstance().addReader(ur.getWorkstation(), ur.getUhfReaderConfiguration());
        }
    }

    public void stopReaders() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.stopReaders.");
        for (MultiReader mr : multiReaders) {
            try {
                mr.stopReader();
            } catch (Exception e) {
                Logger.debug("Problem stopping reader ");
            }
        }
        // A failing reader is logged and skipped so the others still stop. Clearing the list lets
        // the next connection or reconnect create readers again.
        multiReaders.clear();
    }

    @Override
    public void connectionEstablished(final boolean reconnect) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.connectionEstablished. reconnect " + reconnect);

        // Runs before going online. If the call fails, the error is logged and tagFilterList keeps
        // its previous value, which is null if it was never fetched.
        retrieveAndUpdateUHFTagFilterListFromOnlineDB();

        goOnline();
        // Configuration is refreshed and readers are created only on a first connection or when no
        // local configuration exists. A reconnect with a local configuration only refreshes tag
        // filters and switches online.
        if (!LocalDatabaseHandler.getInstance().hasLocalConfiguration() || !reconnect) {
            updateDBConfiguration();
            // Locking on the list keeps this path and reconnecting() from both creating readers.
            // The lock holds only because the list is assigned once, in initialize.
            synchronized (multiReaders) {
                if (multiReaders.isEmpty()) {
                    createReadersOnline();
                }
            }
            Main.startJettyServerAndVerifyPort();
        }
        UhfConsoleHeaderInfo.getInstance().refreshUhfHeaderInfo();
        licenseCheckerExecutor.submit(new LicenseCheckerRunnable());
    }

    private void updateDBConfiguration() {
        final String concentratorCode = ConfigurationManager.getInstance().getConcentratorCode();
        try {
            final ConcentratorConfigurationDTO cc = ProxyUhfAppServer.getInstance().getUhfMgr().getConcentratorConfiguration(concentratorCode);
            if (cc == null) {
                Logger.error("Concentrator " + concentratorCode + " doesn't exist. Application will exit.");
                Main.shutdownAndExit();
            }
            storeConfigurations(cc);
        } catch (ServerArchipelException e) {
            Logger.log(e);
        }
    }

    private void createReadersOnline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.createReadersOnline.");
        try {
            final String concentratorCode = ConfigurationManager.getInstance().getConcentratorCode();
            // Fetches and stores the configuration again, then creates readers with online = true,
            // which also writes each reader to the local database.
            final List<WorkstationUHFReader> uhfReaders = storeConfigurations(ProxyUhfAppServer.getInstance().getUhfMgr().getConcentratorConfiguration(concentratorCode));
            createReaders(uhfReaders, true);
        } catch (ServerArchipelException e) {
            Logger.log(e);
        }
    }

    private void createReadersOffline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.createReadersOffline.");
        final List<WorkstationUHFReader> uhfReaders = LocalDatabaseHandler.getInstance().getReaders();
        createReaders(uhfReaders, false);
    }

    public void testConnection() throws ServerArchipelException {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.testConnection.");
        // Only the flag changes here. The processor and timeOffline keep their current values.
        offlineMode.set(!processor.serverIsUpAndRunning());
    }

    @Override
    public void connectionDropped(final RemoteInvocation i) {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.connectionDropped.");
        goOffline();
    }

    private void goOnline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.goOnline.");
        Logger.info("Start ONLINE mode");
        // The processor, the offline flag and timeOffline are switched together under LOCK so that
        // goOffline cannot interleave with this switch.
        synchronized (LOCK) {
            Logger.info("Switching ONLINE");
            // Developer mode skips all version checks.
            if (!developerMode) {
                checkVersions();
            }
            processor = new OnlineModeProcessor();
            offlineMode.set(false);
            timeOffline = -1;
            enableLocalItemsProcessor();
        }
        // Runs outside LOCK and returns at once if the mode has gone offline again or no readers
        // exist.
        updateAllReadersStatus();
    }

    // Method used to retrieve the uhf tag filter list from the online db and to update the local db with it
    private void retrieveAndUpdateUHFTagFilterListFromOnlineDB() {
        try {
            tagFilterList = ProxyUhfAppServer.getInstance().getUhfMgr().genericGetAll(null, UHFTagFilter.class);
            LocalDatabaseHandler.getInstance().updateTagFilters(tagFilterList);
        } catch (final ServerArchipelException e) {
            Logger.log(e);
        }
    }

    private void enableLocalItemsProcessor() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.enableLocalItemsProcessor.");
        // notifyAll must be called while holding the handler's monitor, otherwise it throws
        // IllegalMonitorStateException. Waiters on that monitor wake and see the new flag.
        synchronized (LocalDatabaseHandler.getInstance()) {
            localItemsProcessor.setShouldProcessItems(true);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
    }

    /**
     * Runs three checks in order: local UHF server against local server API, remote server against
     * local server API, then patch versions. Any failed check or any other exception shuts the
     * application down. An empty version list makes get(0) throw and also ends in shutdown.
     */
    private void checkVersions() {
        try {
            //Initializing the Version instance with the UhfServer version
            Class.forName(VersionEnum.UHFSERVER.getClassToInstantiate());
            ArrayList<VersionDto> uhfServerVersion = Version.getInstance().fillVersionGeneric(Logger.getErrorLog(), VersionEnum.UHFSERVER);
            VersionDto localUhfServerApiVersion = uhfServerVersion.get(0);
            VersionDto localUhfServerPatchVersion = null;
            if (uhfServerVersion.size() > 1) {
                localUhfServerPatchVersion = uhfServerVersion.get(1);
            }

            //Initializing the Version instance with the ServerApi version (also called Server version)
            Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
            ArrayList<VersionDto> serverApiVersion = Version.getInstance().fillServerVersion(Logger.getErrorLog(), VersionEnum.SERVER_API);
            VersionDto localServerApiVersion = serverApiVersion.get(0);
            VersionDto localServerPatchVersion = null;
            if (serverApiVersion.size() > 1) {
                localServerPatchVersion = serverApiVersion.get(1);
            }

            //Checking if the local UhfServer version is compatible with the local Server version
            if (!Version.compareVersions(uhfServerVersion, serverApiVersion, false)) {
                Logger.info("UHF Server Version: " + localUhfServerApiVersion + ((localUhfServerPatchVersion != null) ? " Patch: " + localUhfServerPatchVersion : ""));
                Logger.info("Server Version: " + localServerApiVersion + ((localServerPatchVersion != null) ? " Patch: " + localServerPatchVersion : ""));

                throw new InvalidVersionException("Uhf server version/revision and local server-api version aren't the same");
            }

            //Retrieving the remote Server api version (online Server)
            VersionDto remoteServerVersion = ProxyUhfAppServer.getInstance().getAppServerMgr().getServerVer();
            VersionDto remoteServerPatchVersion = ProxyUhfAppServer.getInstance().getAppServerMgr().getPatchServerVer();
            ArrayList<VersionDto> remoteServerApiVersion = new ArrayList<VersionDto>();
            remoteServerApiVersion.add(remoteServerVersion);
            if (remoteServerPatchVersion != null) {
                remoteServerApiVersion.add(remoteServerPatchVersion);
            }

            //Checking if the local Server version is compatible with the remote Server version
            if (!Version.getInstance().compareVersions(remoteServerApiVersion, serverApiVersion, false)) {
                Logger.info("Local Server Version: " + localServerApiVersion + ((localServerPatchVersion != null) ? " Patch: " + localServerPatchVersion : ""));
                Logger.info("Remote Server Version: " + remoteServerVersion + ((remoteServerPatchVersion != null) ? " Patch: " + remoteServerPatchVersion : ""));

                throw new InvalidVersionException("Remote server version/revision and local server-api version aren't the same");
            }

            //Check if patch versions are present on both sides and compatible
            if((remoteServerPatchVersion != null) ^ (localServerPatchVersion != null) ||
                    (remoteServerPatchVersion != null && localServerPatchVersion != null && !remoteServerPatchVersion.isVersionCompatibleTo(localServerPatchVersion))) {
                Logger.info("Local Server Version: " + localServerApiVersion + ((localServerPatchVersion != null) ? " Patch: " + localServerPatchVersion : ""));
                Logger.info("Remote Server Version: " + remoteServerVersion + ((remoteServerPatchVersion != null) ? " Patch: " + remoteServerPatchVersion : ""));
                throw new InvalidVersionException("Invalid local server patch version vs remote server patch version!");
            }

            //Logging versions if all checks were passed
            Logger.info("UHF Server Version: " + localUhfServerApiVersion + ((localUhfServerPatchVersion != null) ? " Patch: " + localUhfServerPatchVersion : ""));
            Logger.info("Server Version: " + localServerApiVersion + ((localServerPatchVersion != null) ? " Patch: " + localServerPatchVersion : ""));
            Logger.info("Remote Server Version: " + remoteServerVersion + ((remoteServerPatchVersion != null) ? " Patch: " + remoteServerPatchVersion : ""));
        } catch (InvalidVersionException ive) {
            Logger.error(ive.getOriginalMessage());
            Logger.log(ive);
            Main.shutdownAndExit();
        } catch (Exception e) {
            Logger.log(e);
            Main.shutdownAndExit();
        }
    }

    private void goOffline() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.goOffline.");
        Logger.info("Switch to OFFLINE mode");
        synchronized (LOCK) {
            Logger.info("Switching OFFLINE");
            processor = new OfflineModeProcessor();
            offlineMode.set(true);
            // timeOffline is the reference for the 30-minute light threshold in signalLights.
            // goOnline resets it to -1.
            timeOffline = System.currentTimeMillis();
            UhfConsoleHeaderInfo.getInstance().setTimeOfLastConnection(System.currentTimeMillis());
            disableLocalItemsProcessor();
        }
    }

    private void disableLocalItemsProcessor() {
        if (Logger.isDebugEnabled()) Logger.debug("Called UhfServerManager.disableLocalItemsProcessor.");
        synchronized (LocalDatabaseHandler.getInstance()) {
            localItemsProcessor.setShouldProcessItems(false);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
    }

    public void shutdownLocalItemsProcessor() {
        // Returns when initialize never ran or the executor is already shut down.
        if (localItemsExecutor == null || localItemsExecutor.isShutdown() || localItemsExecutor.isTerminated()) return;
        // Sets the flag and wakes any thread waiting on the handler monitor, so a blocked
        // processor thread can run before shutdown.
        synchronized (LocalDatabaseHandler.getInstance()) {
            localItemsProcessor.setShouldProcessItems(true);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
        localItemsExecutor.shutdown();
        try {
            // Waits at most 5 seconds. A task still running after that is not forced to stop.
            localItemsExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    public void shutdownUhfReaderStatusExecutor() {
        uhfReaderStatusExecutor.shutdown();
        try {
            uhfReaderStatusExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    public void shutdownLightExecutorService() {
        lightsExecutorService.shutdown();
        try {
            lightsExecutorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MultiReader> getMultiReaders() {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.getMultiReaders. Multireaders: " + multiReaders);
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

    /**
     * Writes regions, tag filters, reader configurations, antenna configurations and general
     * settings, in that order. It returns the readers from the same DTO. A null configuration
     * throws before anything is written.
     */
    private List<WorkstationUHFReader> storeConfigurations(final ConcentratorConfigurationDTO configuration) throws ServerArchipelException {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.storeConfigurations. configuration " + configuration);

        LocalDatabaseHandler.getInstance().updateRegions(configuration.getUhfRegions());
        LocalDatabaseHandler.getInstance().updateTagFilters(configuration.getUhfTagFilters());

        final List<UhfReaderConfiguration> uhfReaderConfigurations = mapUhfReaderConfigurations(configuration.getUhfReaders());
        LocalDatabaseHandler.getInstance().updateUhfReaderConfiguration(uhfReaderConfigurations);

        final List<UhfAntennaConfiguration> uhfAntennaConfigurations = mapUhfAntennaConfigurations(configuration.getUhfReaders());
        LocalDatabaseHandler.getInstance().updateUhfAntennaConfiguration(uhfAntennaConfigurations);

        LocalDatabaseHandler.getInstance().updateGeneralConfiguration(configuration);

        return configuration.getUhfReaders();
    }

    private List<UhfAntennaConfiguration> mapUhfAntennaConfigurations(final List<WorkstationUHFReader> uhfReaders) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.mapUhfAntennaConfigurations. uhfReaders " + uhfReaders);
        // Flattens the antennas of all readers into one list.
        final List<UhfAntennaConfiguration> uhfAntennaConfigurations = uhfReaders.stream().flatMap(u -> u.getUhfReaderConfiguration().getAllUhfAntennaConfiguration().stream()).collect(Collectors.toList());
        if (Logger.isDebugEnabled())
            Logger.debug("Retrieved UhfServerManager.mapUhfAntennaConfigurations. uhfAntennaConfigurations " + uhfAntennaConfigurations);
        return uhfAntennaConfigurations;
    }

    private List<UhfReaderConfiguration> mapUhfReaderConfigurations(final List<WorkstationUHFReader> uhfReaders) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.mapUhfReaderConfigurations. uhfReaders " + uhfReaders);
        final List<UhfReaderConfiguration> uhfReaderConfigurations = uhfReaders.stream().map(w -> w.getUhfReaderConfiguration()).collect(Collectors.toList());
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.mapUhfReaderConfigurations. uhfReaderConfigurations " + uhfReaderConfigurations);
        return uhfReaderConfigurations;
    }

    private void updateAllReadersStatus() {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.updateStatusReaders. offlineMode " + offlineMode + " multiReaders " + multiReaders);
        // Called every minute by the scheduled task and once from goOnline. Nothing is sent while
        // offline or when no readers exist.
        if (offlineMode.get() || multiReaders == null || multiReaders.isEmpty()) return;
        for (final MultiReader m : multiReaders) {
            calculateAndUpdateReaderStatus(m);
        }
    }

    private void calculateAndUpdateReaderStatus(final MultiReader m) {
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.updateStatusForMultiReader. MultiReader " + m);
        // Status 1 means connected and -1 means not connected.
        final int status = m.isReaderConnected() ? 1 : -1;
        if (Logger.isDebugEnabled())
            Logger.debug("Called UhfServerManager.updateStatusForMultiReader. status " + status);
        updateReaderStatus(m.getWorkstationUHFReader(), status);
    }

    public void updateReaderStatus(final WorkstationUHFReader workstationUHFReader, final int readerStatus) {
        // Status is sent only while online. The map holds one entry, keyed by the reader
        // configuration ID.
        if (!offlineMode.get()) {
            final Map<Long, UhfDTO> map = new HashMap<>();
            map.put(workstationUHFReader.getUhfReaderConfiguration().getID(), Utils.createUhfDTO(workstationUHFReader.getWorkstation()));
            try {
                ProxyUhfAppServer.getInstance().getUhfMgr().updateStatusForUnattendedUhfReaderConfiguration(map, readerStatus);
            } catch (final ServerArchipelException e) {
                Logger.log(e);
            }
        }
    }

    public void signalLights(final MultiReader mr, final boolean state) {
        if (offlineMode.get()) {
            // 1800000 ms is 30 minutes. Within 30 minutes of going offline the yellow light is
            // used, after that red, and green while online. For example, 10 minutes offline gives
            // yellow and 45 minutes gives red.
            if (System.currentTimeMillis() - timeOffline < 1800000) {
                signalLightDevice(mr, 2, state);
            } else {
                signalLightDevice(mr, 1, state);
            }
        } else {
            signalLightDevice(mr, 3, state);
        }
    }

    /**
     * Switches the mode light off, then on again 100 ms later. If the sleep is interrupted, the
     * second call is skipped and the light stays off.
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

    /**
     * Light codes are 1 for red, 2 for yellow and 3 for green. Any other value switches nothing.
     */
    public void signalLightDevice(final MultiReader mr, final int light, final boolean state) {
        switch (light) {
            case 1:
                mr.enableRedLight(state);
                break;
            case 2:
                mr.enableYellowLight(state);
                break;
            case 3:
                mr.enableGreenLight(state);
                break;
        }
    }

    @Override
    public void reconnecting() {
        // While a reconnect is attempted, readers are built from the local database if none exist
        // yet, so scanning can start before the server is reachable.
        synchronized (multiReaders) {
            if (multiReaders.isEmpty()) {
                createReadersOffline();
            }
        }
    }

    public void updateReadersStatusForShutdown() {
       processor.updateReadersStatusForShutdown();
    }

    // ---------------------------- Getters -----------------------------------------------

    public ConcurrentMap<Long, Long> getLastTimeScansPerWorkstation() {
        return lastTimeScansPerWorkstation;
    }

    /**
     * Overwrites any earlier time stored for the same workstation.
     */
    public void updateLastTimeScansPerWorkstation(long workstationID, long time) {
        lastTimeScansPerWorkstation.put(workstationID, time);
    }

    public List<UHFTagFilter> getTagFilterList() {
        return tagFilterList;
    }
}
