/*
 * Drives one reader over LLRP and turns what it sends into callbacks. run opens a connection and
 * installs one ROSpec with a fixed id. messageReceived, reached through the endpoint handed to the
 * connector, passes tag reports through toTagId and a shared set that lets each id through once,
 * and turns GPI events into ABSGPIChangeEvent objects. Every request goes through transact, which
 * uses only an already open connection, so the other commands work only after run has succeeded.
 */
package com.jalrovik.rfid;

import absgroup.bl.uhf.WorkstationUHFReader;

import com.jalrovik.log.Logger;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.interfaces.EPCParameter;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.DISABLE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.GPIEvent;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

/**
 * Connection to one UHF reader over LLRP. Once connected it runs a ROSpec that reports every tag
 * seen, and hands each tag id (in upper case hex) to the barcode listeners once, until the set of ids
 * already handed on is cleared.
 */
public class RFIDReader implements LLRPEndpoint {

    /**
     * The one ROSpec id used by add, enable, start, stop and disable; they must all agree to reach
     * the same spec.
     */
    private static final int ROSPEC_ID = 1;
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 5000;
    private static final long TRANSACT_TIMEOUT_MILLISECONDS = 3000;

    private WorkstationUHFReader workstationUHFReader;
    /**
     * Volatile because transact reads it without the lock that run holds while writing it, and
     * closeConnection writes it unlocked.
     */
    private volatile ABSLLRPConnector connection;
    /**
     * Concurrent set: reports arrive while run or clearBarcodeSet may clear it, and add returning
     * false is what keeps a repeated id from the listeners.
     */
    private final Set<String> barcodeSet = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so listeners can be added or cleared while a report is being delivered; a
     * delivery already under way runs over the list it started with.
     */
    private final List<Consumer<String>> barcodeListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ABSGPIChangeEvent>> gpiListeners = new CopyOnWriteArrayList<>();

    public void setWorkstationUHFReader(WorkstationUHFReader workstationUHFReader) {
        this.workstationUHFReader = workstationUHFReader;
    }

    public void addBarcodeListener(Consumer<String> barcodeListener) {
        barcodeListeners.add(barcodeListener);
    }

    public void addABSGpiListener(Consumer<ABSGPIChangeEvent> gpiListener) {
        gpiListeners.add(gpiListener);
    }

    /**
     * Afterwards reports are still received and their ids recorded in the set, but no listener is
     * told.
     */
    public void clearListenersList() {
        barcodeListeners.clear();
        gpiListeners.clear();
    }

    /**
     * Lets the ids already handed on be handed on again when the reader reports them.
     */
    public void clearBarcodeSet() {
        // Example: tag E1 was delivered, this runs, and the next report of E1 reaches the
        // listeners again.
        barcodeSet.clear();
    }

    /**
     * Connects to the reader, replacing any earlier connection, and starts a ROSpec that reports
     * each tag as soon as it is seen. Throws when the reader cannot be connected or does not take
     * the ROSpec.
     */
    public synchronized void run(String ipAddress, int port) throws LLRPConnectionAttemptFailedException, TimeoutException {
        // Closes the earlier connection before opening a new one, and the set is cleared so tags
        // still in front of the antennas are delivered again in the new session.
        closeConnection();
        barcodeSet.clear();
        // Passes this object as the endpoint, which is how messageReceived and errorOccured are
        // called for this connection.
        ABSLLRPConnector newConnection = new ABSLLRPConnector(this, ipAddress, port, CONNECT_TIMEOUT_MILLISECONDS);
        try {
            newConnection.connect();
            // Published before the first request because transact reads the field; set any later,
            // every request below would fail as not connected.
            connection = newConnection;
            DELETE_ROSPEC deleteROSpec = new DELETE_ROSPEC();
            // In LLRP, ROSpec id 0 addresses all ROSpecs, so this clears whatever specs the reader
            // still holds before id 1 is added.
            deleteROSpec.setROSpecID(new UnsignedInteger(0));
            transact(deleteROSpec);
            ADD_ROSPEC addROSpec = new ADD_ROSPEC();
            addROSpec.setROSpec(createROSpec());
            // The spec is added in the Disabled state, so it must be enabled before START_ROSPEC
            // can run it.
            transact(addROSpec);
            ENABLE_ROSPEC enableROSpec = new ENABLE_ROSPEC();
            enableROSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
            transact(enableROSpec);
            // Its start trigger is Null, so the reader begins reading only on this explicit start.
            START_ROSPEC startROSpec = new START_ROSPEC();
            startROSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
            transact(startROSpec);
        } catch (LLRPConnectionAttemptFailedException | TimeoutException | RuntimeException e) {
            connection = null;
            newConnection.disconnect();
            throw e;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("Reading started on " + ipAddress + ":" + port + " for " + workstationUHFReader);
        }
    }

    private ROSpec createROSpec() {
        ROSpecStartTrigger startTrigger = new ROSpecStartTrigger();
        startTrigger.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Null));
        ROSpecStopTrigger stopTrigger = new ROSpecStopTrigger();
        // A Null stop trigger gives the spec no stop condition, so it keeps running until
        // STOP_ROSPEC.
        stopTrigger.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        stopTrigger.setDurationTriggerValue(new UnsignedInteger(0));
        ROBoundarySpec boundarySpec = new ROBoundarySpec();
        boundarySpec.setROSpecStartTrigger(startTrigger);
        boundarySpec.setROSpecStopTrigger(stopTrigger);

        AISpecStopTrigger aiSpecStopTrigger = new AISpecStopTrigger();
        // The AISpec stops only when the ROSpec is done, so it inventories for as long as the
        // ROSpec runs.
        aiSpecStopTrigger.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aiSpecStopTrigger.setDurationTrigger(new UnsignedInteger(0));
        InventoryParameterSpec inventoryParameterSpec = new InventoryParameterSpec();
        inventoryParameterSpec.setInventoryParameterSpecID(new UnsignedShort(1));
        inventoryParameterSpec.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        AISpec aiSpec = new AISpec();
        UnsignedShortArray allAntennas = new UnsignedShortArray();
        // In LLRP, antenna id 0 means every antenna of the reader.
        allAntennas.add(new UnsignedShort(0));
        aiSpec.setAntennaIDs(allAntennas);
        aiSpec.setAISpecStopTrigger(aiSpecStopTrigger);
        aiSpec.addToInventoryParameterSpecList(inventoryParameterSpec);

        // Of the optional report fields only the antenna id is asked for; the EPC comes in every
        // tag report regardless and is the only value messageReceived reads.
        TagReportContentSelector contentSelector = new TagReportContentSelector();
        contentSelector.setEnableROSpecID(new Bit(false));
        contentSelector.setEnableSpecIndex(new Bit(false));
        contentSelector.setEnableInventoryParameterSpecID(new Bit(false));
        contentSelector.setEnableAntennaID(new Bit(true));
        contentSelector.setEnableChannelIndex(new Bit(false));
        contentSelector.setEnablePeakRSSI(new Bit(false));
        contentSelector.setEnableFirstSeenTimestamp(new Bit(false));
        contentSelector.setEnableLastSeenTimestamp(new Bit(false));
        contentSelector.setEnableTagSeenCount(new Bit(false));
        contentSelector.setEnableAccessSpecID(new Bit(false));
        ROReportSpec reportSpec = new ROReportSpec();
        // With N set to 1 the reader reports each tag as soon as it is seen, instead of holding
        // tags until the spec ends.
        reportSpec.setROReportTrigger(new ROReportTriggerType(ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        reportSpec.setN(new UnsignedShort(1));
        reportSpec.setTagReportContentSelector(contentSelector);

        ROSpec roSpec = new ROSpec();
        roSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        roSpec.setPriority(new UnsignedByte(0));
        roSpec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        roSpec.setROBoundarySpec(boundarySpec);
        roSpec.addToSpecParameterList(aiSpec);
        roSpec.setROReportSpec(reportSpec);
        return roSpec;
    }

    /**
     * Asks the reader for its capabilities; throws when it does not answer.
     */
    public void discoverReaderCapabilities() throws TimeoutException {
        // The reply is dropped; the call only shows that the reader answers on the current
        // connection.
        GET_READER_CAPABILITIES getReaderCapabilities = new GET_READER_CAPABILITIES();
        getReaderCapabilities.setRequestedData(new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.All));
        transact(getReaderCapabilities);
    }

    /**
     * Switches the given general purpose outputs (the lights) on or off. A reader that cannot be
     * reached is logged and left as it is.
     */
    public void setGPOState(List<Integer> ports, boolean state) {
        // One request carries every port: ports [1, 2] with state true give two GPOWriteData
        // entries, both high; an empty list sends a request with no GPO data.
        SET_READER_CONFIG setReaderConfig = new SET_READER_CONFIG();
        setReaderConfig.setResetToFactoryDefault(new Bit(false));
        for (Integer port : ports) {
            GPOWriteData gpoWriteData = new GPOWriteData();
            gpoWriteData.setGPOPortNumber(new UnsignedShort(port));
            gpoWriteData.setGPOData(new Bit(state));
            setReaderConfig.addToGPOWriteDataList(gpoWriteData);
        }
        transactAndLogFailure(setReaderConfig);
    }

    public void disableAndStopROSpec() {
        // Stop is sent first, then disable; each is sent even when the other got no answer, since
        // failures are only logged.
        STOP_ROSPEC stopROSpec = new STOP_ROSPEC();
        stopROSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        transactAndLogFailure(stopROSpec);
        DISABLE_ROSPEC disableROSpec = new DISABLE_ROSPEC();
        disableROSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        transactAndLogFailure(disableROSpec);
    }

    /**
     * Asks the reader to close the connection, then closes it.
     */
    public void closeReaderConnection() {
        // Goes out only over an open connection; without one the failure is logged and the local
        // close below still runs.
        transactAndLogFailure(new CLOSE_CONNECTION());
        closeConnection();
    }

    /**
     * Stops reading for good: the connection is closed and no listener is called any more.
     */
    public void stop() {
        // The set of delivered ids is kept; only run or clearBarcodeSet clears it.
        closeConnection();
        clearListenersList();
    }

    private void closeConnection() {
        // Moves the connection into a local and clears the field before disconnecting, so a
        // concurrent transact sees null and fails at once; a second call finds null and does
        // nothing.
        ABSLLRPConnector oldConnection = connection;
        connection = null;
        if (oldConnection != null) {
            oldConnection.disconnect();
        }
    }

    /**
     * Only an open connection is used: the connector would otherwise open a new one, on which no
     * ROSpec runs.
     */
    private LLRPMessage transact(LLRPMessage request) throws TimeoutException {
        // Reads the field once, so the check and the request use the same connector even if run or
        // closeConnection replaces it in between.
        ABSLLRPConnector currentConnection = connection;
        if (currentConnection == null || !currentConnection.isConnected()) {
            throw new TimeoutException("Reader is not connected");
        }
        // Any reply counts as done; every caller in this class drops the returned message.
        LLRPMessage response = currentConnection.transact(request, TRANSACT_TIMEOUT_MILLISECONDS);
        // A null reply is treated as a timeout, so callers handle a silent reader and a missing
        // connection the same way.
        if (response == null) {
            throw new TimeoutException("No answer from the reader to " + request.getName());
        }
        return response;
    }

    private void transactAndLogFailure(LLRPMessage request) {
        try {
            transact(request);
        } catch (TimeoutException e) {
            // Only TimeoutException is caught, so runtime failures of a request still reach the
            // caller.
            Logger.debug(request.getName() + " not done: " + e.getMessage());
        }
    }

    @Override
    public void messageReceived(LLRPMessage message) {
        // Example: a report holding tags A, B and A again calls the listeners for A, then B; the
        // second A fails barcodeSet.add and is dropped.
        if (message instanceof RO_ACCESS_REPORT) {
            for (TagReportData tagReportData : ((RO_ACCESS_REPORT) message).getTagReportDataList()) {
                String tagId = toTagId(tagReportData.getEPCParameter());
                if (tagId != null && barcodeSet.add(tagId)) {
                    barcodeListeners.forEach(listener -> listener.accept(tagId));
                }
            }
        } else if (message instanceof READER_EVENT_NOTIFICATION) {
            // Notifications without a GPI event, such as other reader events, are ignored.
            GPIEvent gpiEvent = ((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent();
            if (gpiEvent != null) {
                ABSGPIChangeEvent event = new ABSGPIChangeEvent(gpiEvent.getGPIPortNumber().intValue(), gpiEvent.getGPIEvent().toBoolean());
                gpiListeners.forEach(listener -> listener.accept(event));
            }
        }
    }

    private static String toTagId(EPCParameter epcParameter) {
        if (epcParameter instanceof EPC_96) {
            // Upper-cased with the root locale, so one EPC in either letter case becomes one entry
            // in the set.
            return ((EPC_96) epcParameter).getEPC().toString().toUpperCase(Locale.ROOT);
        } else if (epcParameter instanceof EPCData) {
            return ((EPCData) epcParameter).getEPC().toString().toUpperCase(Locale.ROOT);
        }
        // Any other or missing EPC parameter gives null, which messageReceived skips.
        return null;
    }

    @Override
    public void errorOccured(String message) {
        // Only logged at debug level; the connection and the listeners are left as they are.
        Logger.debug("LLRP error: " + message);
    }
}
