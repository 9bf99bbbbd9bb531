/*
 * Sends scanned items to the server without letting them overtake items already buffered locally.
 * If the local database holds any items, new items join them and the local items processor is
 * woken to drain them. Otherwise the items go straight to the server, and if that call throws they
 * are stored locally instead. Batches are created and deleted through the batch service, using a
 * DTO built from the batch ID, workstation ID, business unit ID and batch timestamp.
 */
package com.jalrovik.uhf;

import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;
import absgroup.exceptions.ServerArchipelException;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.log.Logger;
import com.jalrovik.util.Utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Online mode implementation.
 *
 */
public class OnlineModeProcessor implements IUhfServerProcessor {

    @Override
    public boolean serverIsUpAndRunning() throws ServerArchipelException {
        try {
            // Non-null license info counts as reachable. A RuntimeException gives false instead of
            // being thrown on.
            return UhfServerManager.getInstance().getUhfConcentratorConfigurationService()
                    .testConnectionWithServerAndGetConcentratorLicenseInfo() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void sendBarcodesToProcess(UhfDTO uhfDto, MultiReadScanBatch batch, int subatch, Set<UniqueItemDTO> barcodes) {
        // Signal the thread processing the barcodes of local database to
        // start, if it's the case or it may be waiting on the wait
        // method
        if (findItemsInLocalDatabase() > 0) {
            // Items go to the local database as given, behind the items already waiting there.
            storeUniqueItemsInLocalDatabase(batch, barcodes);

            // notifyAll needs this monitor to be held. Setting the flag inside the same block
            // means a processor waiting on it sees shouldProcessItems as true when it wakes.
            synchronized (LocalDatabaseHandler.getInstance()) {
                UhfServerManager.getInstance().getLocalItemsProcessor().setShouldProcessItems(true);
                LocalDatabaseHandler.getInstance().notifyAll();
            }
            if (Logger.isDebugEnabled()) {
                Logger.debug("========== Barcodes will wait in local "
                        + "buffer until local database is empty "
                        + barcodes);
            }
        } else {
            callRegisterScannedItems(uhfDto, batch, subatch, barcodes);
            if (Logger.isDebugEnabled()) {
                Logger.debug("========== Barcodes sent to the server to "
                        + "be processed BATCH " + batch + " SUBATCH "
                        + subatch + " BARCODES " + barcodes);
            }
        }
    }

    private void storeUniqueItemsInLocalDatabase(MultiReadScanBatch batch,
            Set<UniqueItemDTO> barcodes) {
        // The workstation ID comes from the batch, not from uhfDto, so the batch must be non-null
        // here.
        LocalDatabaseHandler.getInstance().addUniqueItemSet(barcodes, batch.getWorkstation().getID());
    }

    private void callRegisterScannedItems(UhfDTO uhfDto, MultiReadScanBatch batch,
            int subatch, Set<UniqueItemDTO> barcodes) {
        try {
            // The prefix is replaced in place on the caller's set. If the call then fails, the
            // stored items already carry the replaced prefix.
            Utils.replaceUHFTagFilterPrefix(barcodes);
            UhfServerManager.getInstance()
                    .registerScannedItems(uhfDto, batch, subatch,
                            barcodes);
        } catch (Exception e) {
            // Any failure keeps the items locally. Later sends then find a count above zero and
            // queue behind them until the database is drained.
            storeUniqueItemsInLocalDatabase(batch, barcodes);
            if (Logger.isDebugEnabled()) {
                Logger.debug("Error appeared while calling the server. "
                        + "Barcodes " + barcodes
                        + " are stored now in the local database");
            }
        }
    }

    @Override
    public MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDto, MultiReadScanBatch batch) {
        MultiReadScanBatch newBatch = null;
        try {
            // The server assigns the ID, which is written back into the same batch object that is
            // returned. The DTO carries whatever ID the batch held before the call. On any
            // exception the error is logged and null is returned.
            batch.setID(UhfServerManager.getInstance().getMultiReadScanBatchService()
                    .createMultiReadScanBatch(toMultiReadScanBatchDTO(uhfDto, batch)).getId());
            newBatch = batch;
            if (Logger.isDebugEnabled()) {
                Logger.debug("Multi read scan batch created");
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return newBatch;
    }

    @Override
    public boolean deleteMultiReadScanBatch(UhfDTO uhfDto, MultiReadScanBatch batch)  {
        try {
            UhfServerManager.getInstance().getMultiReadScanBatchService()
                    .deleteMultiReadScanBatch(toMultiReadScanBatchDTO(uhfDto, batch));
            if (Logger.isDebugEnabled()) {
                Logger.debug("Multi read scan batch deleted Batch: " + batch);
            }
            return true;
        } catch (RuntimeException e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Find if the local database contains any items and returns this number.
     *
     * @return the number of items stored in local database
     */
    private int findItemsInLocalDatabase() {
        return LocalDatabaseHandler.getInstance().countStoredUniqueItemsInLocalDatabase();
    }

    @Override
    public void updateReadersStatusForShutdown() {
        // Gathers the configuration ID of every managed multi reader and marks them all with
        // status -1 in one call. A failure is only logged.
        List<Long> readerConfigurations = UhfServerManager.getInstance()
                .getMultiReaders().stream()
                .map(mr -> mr.getWorkstationUHFReader().getUhfReaderConfiguration().getID())
                .collect(Collectors.toList());
        try {
            UhfServerManager.getInstance().getUhfConcentratorConfigurationService()
                    .updateStatusForUnattendedUhfReaderConfiguration(readerConfigurations, -1);
        } catch (RuntimeException sae) {
            Logger.log(sae);
        }
    }

    private static MultiReadScanBatchDTO toMultiReadScanBatchDTO(UhfDTO uhfDto, MultiReadScanBatch batch) {
        // getTime() turns the batch timestamp into epoch milliseconds for the DTO.
        return new MultiReadScanBatchDTO(batch.getID(), uhfDto.getWorkstationID(), uhfDto.getBusinessUnitID(),
                batch.getTimestamp().getTime());
    }

}
