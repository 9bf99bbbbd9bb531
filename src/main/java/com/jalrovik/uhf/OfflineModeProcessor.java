/*
 * Takes the place of the server when it cannot be reached: it always reports the server as down,
 * writes scanned items into the local database under the workstation ID, and never creates or
 * deletes a batch. Batch creation returns null, so a caller gets no batch to send under.
 */
package com.jalrovik.uhf;

import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.log.Logger;
import com.jalrovik.util.Utils;

import java.util.Set;

/**
 * Offline mode implementation.
 *
 */
public class OfflineModeProcessor implements IUhfServerProcessor {

    @Override
    public boolean serverIsUpAndRunning() {
        if (Logger.isDebugEnabled()) {
            Logger.debug("OFFLINE testUhfConnection");
        }
        return false;
    }

    @Override
    public void sendBarcodesToProcess(UhfDTO uhfDto, MultiReadScanBatch batch, int subatch, Set<UniqueItemDTO> barcodes) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("OFFLINE sendingBarcodesToProcess - adding to the "
                    + "local database " + (barcodes != null ? barcodes.size() : 0) + " items.");
        }
        // A null set stores nothing, and both log lines report 0 items.
        if (barcodes != null) {
            // The tag filter prefix is replaced before storing, just as the online path does
            // before sending to the server.
            Utils.replaceUHFTagFilterPrefix(barcodes);
            LocalDatabaseHandler.getInstance().addUniqueItemSet(barcodes, uhfDto.getWorkstationID());
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("OFFLINE sentBarcodesToProcess - added to the "
                    + "local database " + (barcodes != null ? barcodes.size() : 0) + " items.");
        }
    }

    @Override
    public MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDto, MultiReadScanBatch batch) {
        // Null means no batch exists. The passed batch is ignored.
        return null;
    }

    @Override
    public boolean deleteMultiReadScanBatch(UhfDTO uhfDto, MultiReadScanBatch batch) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("OFFLINE deleteMultiReadScanBatch - " + batch);
        }
        // Nothing is deleted, so the answer is always false.
        return false;
    }

    @Override
    public void updateReadersStatusForShutdown() {
    }

}
