package com.jalrovik.uhf;

import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.bl.uhf.WorkstationUHFReader;
import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.dto.DTOReaderConsoleSSHResponse;
import com.jalrovik.log.Logger;
import com.jalrovik.rfid.ABSGPIChangeEvent;
import com.jalrovik.rfid.RFIDReader;
import com.jalrovik.util.Utils;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

/**
 * MultiReader component which handles a physical UHF reader.
 *
 */
public class MultiReader implements Runnable {

    public static final int GREEN_LIGHT = 3;

    public static final int YELLOW_LIGHT = 2;

    public static final int RED_LIGHT = 1;

    /**
     * Class that manages an UHF reader connection.
     */
    private RFIDReader rfidReader;

    /**
     * The reader configuration.
     */
    private WorkstationUHFReader workstationUHFReader;

    /**
     * The barcodes scaned and to be sent for processing.
     */
    private Set<String> barcodesToBeSentForProcessing;

    /**
     * The barcodes scanned and sent for processing.
     */
    private Set<String> barcodesSentForProcessing;

    private boolean shouldClose;

    /**
     * Hardcoded sub batch maximum number of items that it can contain.
     */
    private long maxNoOfItemsInSubatch = 100;

    /**
     * Hardcoded maximum amount of time a subbatch can run.
     */
    private long minTimeSubatch = 1000;

    /**
     * Hardcoded maximum amount of time a batch can run in milliseconds.
     */
    private int minTimeBatch = 60000;

    private long lastSubatchCreationTimestamp;

    private long lastBatchCreationTimestamp;

    /**
     * The current batch
     */
    private MultiReadScanBatch batch;

    /**
     * Current sub batch number within the batch.
     */
    private AtomicInteger subatchNumber;

    private AtomicBoolean markedForEstablishConnection;

    private AtomicBoolean reconnecting;

    /**
     * ExecutorService for running the multi reader thread.
     */
    private ExecutorService multiReaderService;

    /**
     * SchelduledExecutorService for monitoring the state of the reader
     * connection.
     */
    private ScheduledExecutorService monitorConnectionService;

    private String ipAddress;

    private int port;

    private boolean usedForFirstTime = true;

    public MultiReader(WorkstationUHFReader workstationUHFReader) {
        this.workstationUHFReader = workstationUHFReader;
        initializeAll();
    }

    /**
     * Multireader can be reused so the structures must be recreated. <br/>
     * Called when the configuration of a reader has changed (ip address or
     * port).
     */
    public void initializeAll() {
        initializeRFIDReader();
        initializeBarcodesSet();
        setTimestampsToCurrentTime();
        initializeAtomicData();
    }

    /**
     * Initializes atomic variables
     */
    private void initializeAtomicData() {
        subatchNumber = new AtomicInteger(0);
        markedForEstablishConnection = new AtomicBoolean(false);
        reconnecting = new AtomicBoolean(false);
    }

    /**
     * Initializing barcode list.
     */
    private void initializeBarcodesSet() {
        barcodesToBeSentForProcessing = new HashSet<>();
        barcodesSentForProcessing = new HashSet<>();
    }

    /**
     * Creates the 2 executor services needed for the multireader threads.
     */
    private void createExecutorServices() {
        multiReaderService = Executors.newSingleThreadExecutor();
        monitorConnectionService = Executors
                .newSingleThreadScheduledExecutor();
    }

    /**
     * Updates the last batch creation timestamp.
     */
    private void setTimestampsToCurrentTime() {
        lastBatchCreationTimestamp = System.currentTimeMillis();
        lastSubatchCreationTimestamp = lastBatchCreationTimestamp;
    }

    /**
     * Creating the RFIDReader connection object that will be used to establish
     * the connection with the UHF reader.
     */
    private void initializeRFIDReader() {
        rfidReader = new RFIDReader();
        rfidReader.setWorkstationUHFReader(workstationUHFReader);
    }

    /**
     * Starting the reader connection for the UHF reader.
     */
    public void startReader() {
        try {
            this.ipAddress = workstationUHFReader.getUhfReaderConfiguration().getIpAddress();
            this.port = workstationUHFReader.getUhfReaderConfiguration().getPortNumber();
            if (Logger.isDebugEnabled()) {
                Logger.debug("Starting reader " + ipAddress + ":" + port + " .");
            }

            if (workstationUHFReader.getWorkstation()
                    .getTagValidationInterval() > 0) {
                this.minTimeSubatch = workstationUHFReader.getWorkstation().getTagValidationInterval();
            }

            if (workstationUHFReader.getWorkstation()
                    .getTagValidationMaxBatchSize() > 0) {
                this.maxNoOfItemsInSubatch = workstationUHFReader.getWorkstation()
                        .getTagValidationMaxBatchSize();
            }
            runReaderAndRetryForConnectionException();

            rfidReader.addABSGpiListener(this::receivedGPIOEvent);
            rfidReader.addBarcodeListener(this::receivedBarcode);

            UhfServerManager.getInstance().signalLights(this, true);

            if (Logger.isDebugEnabled()) {
                Logger.debug("Reader started. Address:" + ipAddress + ":" + port);
            } else if (isUsedForFirstTime()) {
                Logger.info("Reader started. Address:" + ipAddress + ":" + port);
                setUsedForFirstTime(false);
            }
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("Reader was not started when "
                        + "starting the concentrator component. \n ");
                Logger.debug(e.getMessage() + " \n ");
                Logger.debug(Arrays.asList(e.getStackTrace()) + " \n ");
            }
        }
        shouldClose = false; // processing starts again after stopReader
        createExecutorServices(); // restart in case of shutdown
        multiReaderService.submit(this);
        monitorConnectionService.scheduleAtFixedRate(
                new DiscoverReaderConfigRunnable(), 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Tries to call run on the rfidReader connection, retrying if it is
     * necessary.
     *
     * @throws InterruptedException
     */
    private void runReaderAndRetryForConnectionException()
            throws InterruptedException {
        boolean readerConnected = false;
        final int MAX_NO_RETRIES = 10;
        int retries = 0;
        do {
            try {
                rfidReader.run(ipAddress, port);
                readerConnected = true;
            } catch (Exception e) {
                retries++;
                Logger.debug("Problem connecting reader " + ipAddress + ":"
                        + port);
                Thread.sleep(1000);
            }
        } while (!readerConnected && retries < MAX_NO_RETRIES);
    }

    /**
     * Stopping the reader connection for an UHF reader.
     *
     * @throws Exception
     */
    public void stopReader() throws Exception {
        if (Logger.isDebugEnabled()) {
            Logger.debug("Stopping reader. Address: " + ipAddress + ":" + port);
        }
        synchronized (barcodesToBeSentForProcessing) {
            shouldClose = true;
            barcodesToBeSentForProcessing.notifyAll();
            stopAllLights();
            rfidReader.clearListenersList();
            rfidReader.disableAndStopROSpec();
            rfidReader.closeReaderConnection();
            rfidReader.stop();
        }
        multiReaderService.shutdown();
        monitorConnectionService.shutdown();
        multiReaderService.awaitTermination(10, TimeUnit.SECONDS);
        monitorConnectionService.awaitTermination(10, TimeUnit.SECONDS);
    }

    private void receivedGPIOEvent(ABSGPIChangeEvent event) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("GPIO EVENT: " + event);
        }
    }

    /**
     * Handling new barcode. Prevents blocking the reader during new batch
     * creation.
     *
     * @param barcode
     */
    private void receivedBarcode(String barcode) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("MultiReader.receivedBarcode " + barcode + " address: " + ipAddress + ":" + port);
        }
        synchronized (barcodesToBeSentForProcessing) {
            barcodesToBeSentForProcessing.add(barcode);
            barcodesToBeSentForProcessing.notifyAll();
        }
    }

    /**
     * Deletes the current batch and creates a new one.
     */
    private void recreateBatch() {
        deleteBatch();
        createBatch();
    }

    /**
     * Creates a new batch on the server and associates it with the component.
     */
    private void createBatch() {
        if (Logger.isDebugEnabled()) {
            Logger.debug("Creating a new batch " + LocalDateTime.now());
        }
        MultiReadScanBatch newBatch = Utils.createMultiReadScanBatch(workstationUHFReader.getWorkstation());
        if (newBatch != null) {
            this.batch = newBatch;
            subatchNumber.set(0);

            if (Logger.isDebugEnabled()) {
                Logger.debug("Created new batch " + batch);
            }
        } else {
            if (Logger.isDebugEnabled()) {
                Logger.debug("Batch not created. Probably went to offline mode.");
            }
        }
    }

    /**
     * Deletes current batch.
     */
    private void deleteBatch() {
        if (Logger.isDebugEnabled()) {
            Logger.debug("MultiReader.deleteBatch "
                    + "batch" + batch + " address: " + ipAddress + ":" + port);
        }
        if (batch != null) {
            UhfServerManager.getInstance().deleteMultiReadScanBatch(batch);
        }
    }

    /**
     * When new barcodes are identified it processes the barcodes to the server.
     */
    @Override
    public void run() {
        try {
            do {
                synchronized (barcodesToBeSentForProcessing) {
                    barcodesToBeSentForProcessing.removeAll(barcodesSentForProcessing);
                    if (!barcodesToBeSentForProcessing.isEmpty()) {
                        if ((System.currentTimeMillis() - lastSubatchCreationTimestamp >= minTimeSubatch)
                                || (maxNoOfItemsInSubatch <= barcodesToBeSentForProcessing.size())) {
                            lastSubatchCreationTimestamp = System.currentTimeMillis();
                            if (this.batch == null) {
                                createBatch();
                            }
                            UhfServerManager.getInstance().sendBarcodesToProcess(
                                    batch, this, workstationUHFReader.getWorkstation(), subatchNumber.incrementAndGet(),
                                    barcodesToBeSentForProcessing
                                            .stream().map(b -> new UniqueItemDTO(b, System.currentTimeMillis(), false))
                                            .collect(Collectors.toSet()));
                            UhfServerManager.getInstance().updateLastTimeScansPerWorkstation(workstationUHFReader.getWorkstation().getID(), System.currentTimeMillis());
                            if (Logger.isDebugEnabled()) {
                                Logger.debug("MultiReader.run PROCESSING batch"
                                        + batch + " address: " + ipAddress + ":" + port + " BARCODES: "
                                                + barcodesToBeSentForProcessing);
                            }
                            barcodesSentForProcessing.addAll(barcodesToBeSentForProcessing);
                            barcodesToBeSentForProcessing.clear();
                        }
                    } else {
                        if (Logger.isDebugEnabled()) {
                            Logger.debug("MultiReader.run WAITING batch" 
                                    + batch + " address: " + ipAddress + ":" + port);
                        }
                        barcodesToBeSentForProcessing.wait();
                    }
                    if (!shouldClose
                            && System.currentTimeMillis() - lastBatchCreationTimestamp >= minTimeBatch) {
                        lastBatchCreationTimestamp = System
                                .currentTimeMillis();
                        recreateBatch();
                        barcodesSentForProcessing.clear();
                        clearGeneralBarcodeScannedSet();
                    }
                }
            } while (!(shouldClose && barcodesToBeSentForProcessing.isEmpty()));
        } catch (InterruptedException ie) {
            Logger.debug(ie.getMessage());
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("Multireader processing ended.");
        }
    }

    /**
     * Clears the general scanned barcode set in the reader. This will allow
     * some barcodes that couldn't be read to be read again.
     */
    private void clearGeneralBarcodeScannedSet() {
        rfidReader.clearBarcodeSet();
    }

    /**
     * Runnable that will call readerconfig discover to test the connection to
     * the reader.
     */
    private class DiscoverReaderConfigRunnable implements Runnable {

        private int numberOfTries = 0;

        @Override
        public void run() {
            if (!markedForEstablishConnection.get()) {
                try {
                    testConnectionToTheReader();
                    UhfServerManager.getInstance().signalLights(MultiReader.this, true);
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("Connection with the reader tested succesfully!");
                    }
                    numberOfTries = 0;
                } catch (Exception e) {
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("Reader " + ipAddress + ":" + port + " has disconnected");
                    }
                    UhfServerManager.getInstance().updateReaderStatus(getWorkstationUHFReader(), -1);
                    markedForEstablishConnection.set(true);
                    Logger.error("attempt reconnect to reader " + ipAddress + ":" + port + " failed");
                    numberOfTries++;
                    establishConnection();
                }
            } else {
                numberOfTries++;
                if (numberOfTries > 3) {
                    // After more than 3 tries clear the reader session
                    int status = ReaderConsoleSSH.clearReaderSession(ipAddress);
                    numberOfTries = 0;
                    if (Logger.isDebugEnabled()) {
                        if (status == ReaderConsoleSSH.CLEARED_SUCCESFULLY) {
                            Logger.debug("LLRP session was cleared succesfully!");
                        } else if (status == ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST) {
                            Logger.debug("No LLRP session currently connected with the reader");
                        } else if (status == ReaderConsoleSSH.COULD_NOT_CLEAR_CONNECTION) {
                            Logger.debug("Reader could not clear the LLRP session");
                        }
                    }
                }
                Logger.error("attempt reconnect to reader " + ipAddress + ":" + port + " failed");
                establishConnection();
            }
        }

        public void testConnectionToTheReader() throws Exception {
            if (Logger.isDebugEnabled()) {
                Logger.debug("DiscoverReaderConfigRunnable.testConnectionToTheReader "
                        + "address: " + ipAddress + ":" + port);
            }
            rfidReader.discoverReaderCapabilities();
        }

        public void establishConnection() {
            try {
                if (Logger.isDebugEnabled()) {
                    Logger.debug("estblishConnection.testConnectionToTheReader "
                            + "address: " + ipAddress + ":" + port);
                }
                rfidReader.run(ipAddress, port);
                Logger.info("attempt to reconnect to reader " + ipAddress + ":" + port + " succeeded");
                markedForEstablishConnection.set(false);
                reconnecting.set(false);
                UhfServerManager.getInstance().signalLights(MultiReader.this, true);
                if (Logger.isDebugEnabled()) {
                    Logger.debug("estblishConnection.testConnectionToTheReader MANAGED "
                            + "address: " + ipAddress + ":" + port);
                }
                UhfServerManager.getInstance().updateReaderStatus(getWorkstationUHFReader(), 1);
            } catch (Exception ex) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug("Reconnection could not be established to reader " + ipAddress + ":" + port);
                }
            }
        }
    }

    /**
     * Modifies the status of green light. Calls out to the readerConnection
     * object with the state of the light.
     *
     * @param state
     *            - state of green light
     */
    public void enableGreenLight(boolean state) {
        rfidReader.setGPOState(Arrays.asList(GREEN_LIGHT), state);
    }

    /**
     * Modifies the status of red light. Calls out to the readerConnection
     * object with the state of the light.
     *
     * @param state
     *            - state of red light
     */
    public void enableRedLight(boolean state) {
        rfidReader.setGPOState(Arrays.asList(RED_LIGHT), state);
    }

    /**
     * Modifies the status of the yellow light. Calls out to the readerConnection
     * object with the state of the light.
     *
     * @param state
     *            - state of yellow light
     */
    public void enableYellowLight(boolean state) {
        rfidReader.setGPOState(Arrays.asList(YELLOW_LIGHT), state);
    }

    /**
     * Stops all the lights to be open again. Switches red, yellow and green
     * light to "off".
     */
    private void stopAllLights() {
        rfidReader.setGPOState(Arrays.asList(GREEN_LIGHT, YELLOW_LIGHT, RED_LIGHT), false);
    }

    /**
     * Getting the timestamp for the last subatch created by the multireader.
     *
     * @return timestamp of the last subatch created for the current component
     *         reader
     */
    public long getLastSubatchCreationTimestamp() {
        return lastSubatchCreationTimestamp;
    }

    /**
     * Checking if the reader is connected.
     *
     * @return true if the reader is properly connected, false otherwise
     */
    public boolean isReaderConnected() {
        return !markedForEstablishConnection.get();
    }

    /**
     * Obtaining the reader configuration.
     *
     * @return the reader configuration
     */
    public WorkstationUHFReader getWorkstationUHFReader() {
        return workstationUHFReader;
    }

    /**
     * Setting the current workstation and reader.
     *
     * @param workstationUHFReader
     *            the current workstation
     */
    public void setWorkstationUHFReader(WorkstationUHFReader workstationUHFReader) {
        this.workstationUHFReader = workstationUHFReader;
    }

    /**
     * Mark the reader for reestablishing the connection.
     */
    public void markForReconnect() {
        markedForEstablishConnection.set(true);
        reconnecting.set(true);
    }

    /**
     * Test if the reader is reconnecting
     *
     * @return return true if the reader is reconnecting
     */
    public boolean isReconnecting() {
        return reconnecting.get();
    }

    /**
     * The address of the reader, once started.
     *
     * @return the reader's ip address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Runs a command on the reader's console and reads its XML answer.
     *
     * @param command
     *            - the console command
     * @param responseType
     *            - the type the XML answer is read into
     * @return the answer; throws when the console gives no XML answer
     */
    public <T> T getReaderResponse(String command, Class<T> responseType) {
        DTOReaderConsoleSSHResponse response = ReaderConsoleSSH.executeCommand(ipAddress, command);
        if (response.getMessage() == null || !response.getMessage().contains(ReaderConsoleSSH.XML_HEADER)) {
            throw new IllegalStateException("Reader " + ipAddress + " gave no XML answer to '" + command + "': " + response.getMessage());
        }
        return JAXB.unmarshal(new StringReader(response.getMessage().substring(response.getMessage().indexOf(ReaderConsoleSSH.XML_HEADER))), responseType);
    }

    /**
     * Verify if that the reader was not started.
     *
     * @return 'true' if it is used first time, 'false' otherwise
     */
    public boolean isUsedForFirstTime() {
        return usedForFirstTime;
    }

    /**
     * Sets whether the reader is used for the first time.
     *
     * @param usedForFirstTime the usedForFirstTime to set
     */
    public void setUsedForFirstTime(boolean usedForFirstTime) {
        this.usedForFirstTime = usedForFirstTime;
    }
}
