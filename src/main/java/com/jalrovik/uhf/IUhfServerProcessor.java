/*
 * Declares the operations a UHF server processor offers: a server liveness check, creating and
 * deleting multi-read scan batches, sending unique items read on one antenna within a batch, and
 * updating reader status before shutdown.
 */
package com.jalrovik.uhf;

import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;
import absgroup.exceptions.ServerArchipelException;

import java.util.Set;

public interface IUhfServerProcessor {
    public boolean serverIsUpAndRunning() throws ServerArchipelException;
    public void sendBarcodesToProcess(UhfDTO uhfDTO, MultiReadScanBatch batch, int antennaNo, Set<UniqueItemDTO> barcodesToBeSent);
    public MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch);
    public boolean deleteMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch scanBatch);
    public void updateReadersStatusForShutdown();
}
