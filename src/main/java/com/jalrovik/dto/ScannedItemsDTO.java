/*
 * Immutable value set in one constructor call. The fields are final, but the item set is kept as
 * given rather than copied, so later changes to that set show through getUniqueItems.
 */
package com.jalrovik.dto;

import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;

import java.util.Set;

/**
 * Items scanned for a workstation, registered in a batch under an antenna (or sub-batch) number.
 */
public class ScannedItemsDTO {

    private final UhfDTO uhfDTO;
    private final long multiReadScanBatchId;
    private final int antennaNo;
    private final Set<UniqueItemDTO> uniqueItems;

    public ScannedItemsDTO(UhfDTO uhfDTO, long multiReadScanBatchId, int antennaNo, Set<UniqueItemDTO> uniqueItems) {
        this.uhfDTO = uhfDTO;
        this.multiReadScanBatchId = multiReadScanBatchId;
        this.antennaNo = antennaNo;
        this.uniqueItems = uniqueItems;
    }

    public UhfDTO getUhfDTO() {
        return uhfDTO;
    }

    public long getMultiReadScanBatchId() {
        return multiReadScanBatchId;
    }

    public int getAntennaNo() {
        return antennaNo;
    }

    public Set<UniqueItemDTO> getUniqueItems() {
        return uniqueItems;
    }

    @Override
    public String toString() {
        // The UhfDTO prints through its own toString, and the whole item set is listed, so the
        // text grows with the number of items.
        return "ScannedItemsDTO[" + uhfDTO + ", multiReadScanBatchId=" + multiReadScanBatchId + ", antennaNo=" + antennaNo + ", uniqueItems=" + uniqueItems + "]";
    }
}
