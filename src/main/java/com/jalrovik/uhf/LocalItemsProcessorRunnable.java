/*
 * Uploads scans held in the local database from a background thread that waits on the database
 * handler's monitor between passes. Each pass takes each workstation's stored items, registers
 * them with the UHF server manager as one batch and deletes them locally; passes repeat while the
 * previous one found items.
 */
package com.jalrovik.uhf;

import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;
import absgroup.exceptions.ServerArchipelException;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.entities.UniqueItemEntity;
import com.jalrovik.log.Logger;
import com.jalrovik.util.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LocalItemsProcessorRunnable implements Runnable {
    /**
     * Set by callers to request a pass, cleared at the start of each pass and set again by
     * processUniqueItems whenever a workstation still had items, so the inner loop repeats until a
     * pass finds none.
     */
    private boolean shouldProcessItems;
    /**
     * Checked only after a wait returns and the monitor is released, so setting it takes effect
     * once the thread is next woken.
     */
    private boolean shouldStop;

    @Override
    public void run() {
        try {
            while(true) {
                synchronized (LocalDatabaseHandler.getInstance()) {
                    try {
                        while (shouldProcessItems) {
                            shouldProcessItems = false;
                            List<Workstation> workstations = LocalDatabaseHandler.getInstance().findWorkstationsForStoredReaders();
                            for (Workstation w : workstations) {
                                processUniqueItems(w);
                            }
                        }
                        // Releases the handler's lock while waiting so other threads can use it;
                        // an interrupt throws InterruptedException, which ends the thread through
                        // the outer catch.
                        LocalDatabaseHandler.getInstance().wait();
                        logStartOfRecoveryModeAndNumberOfItemsFoundLocal();
                    } catch (ServerArchipelException | RuntimeException e) {
                        // The failed pass is logged; the items stay stored for the next one.
                        Logger.log(e);
                    }
                }
                if (shouldStop) {
                    break;
                }
            }
        } catch (InterruptedException ie) {
            Logger.log(ie);
        } catch (Exception ie){
            ie.printStackTrace();
        }
    }

    private void logStartOfRecoveryModeAndNumberOfItemsFoundLocal() {
        int noOfItemsInLocalDB = LocalDatabaseHandler.getInstance().countStoredUniqueItemsInLocalDatabase();
        if(noOfItemsInLocalDB > 0) {
            Logger.info("Recovery mode (uploading offline scans). Number of items found in the local database : " + noOfItemsInLocalDB);
        }
    }

    private void processUniqueItems(Workstation w) throws ServerArchipelException {
        List<UniqueItemEntity> localStoredUniqueItems = LocalDatabaseHandler.getInstance().getUniqueItemsToBeProcessed(w.getID());
        if (localStoredUniqueItems == null || localStoredUniqueItems.isEmpty()) {
            return;
        }
        shouldProcessItems = true;
        UhfDTO uhfDTO = Utils.createUhfDTO(w);
        MultiReadScanBatch batch = Utils.createMultiReadScanBatch(w);
        Set<UniqueItemDTO> barcodesToBeSent = localStoredUniqueItems.stream().map(ui -> new UniqueItemDTO(ui.getIdCode(), ui.getScanTimeStamp(), ui.isContainerTag())).collect(Collectors.toCollection(HashSet::new));
        Utils.replaceUHFTagFilterPrefix(barcodesToBeSent);
        UhfServerManager.getInstance().registerScannedItems(uhfDTO, batch, 1, barcodesToBeSent);
        // Deletion runs only after registration returns, and removes exactly the entities read at
        // the start of this call, not items stored since.
        LocalDatabaseHandler.getInstance().deleteItemCollection(localStoredUniqueItems);
    }

    public void setShouldProcessItems(boolean shouldProcessItems) {
        this.shouldProcessItems = shouldProcessItems;
    }

    public void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }
}
