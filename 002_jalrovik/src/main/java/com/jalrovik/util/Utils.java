package com.jalrovik.util;

import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.bl.uhf.UHFTagFilter;
import absgroup.bl.uhf.WorkstationUHFReader;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.uhf.MultiReader;

import java.sql.Timestamp;
import java.util.Set;

public final class Utils {

    private Utils() {

    }

    /**
     * A null workstation leaves both IDs unset.
     */
    public static UhfDTO createUhfDTO(Workstation w) {
        UhfDTO dto = new UhfDTO();
        if (w != null) {
            dto.setBusinessUnitID(w.getBusinessUnit().getID());
            dto.setWorkstationID(w.getID());
        }
        return dto;
    }

    /**
     * The workstation must not be null, and callers get the batch the server returns, not the
     * local one.
     */
    public static MultiReadScanBatch createMultiReadScanBatch(Workstation worksation) {
        MultiReadScanBatch newBatch = new MultiReadScanBatch();
        newBatch.setTimestamp(new Timestamp(System.currentTimeMillis()));
        newBatch.setWorkstation(worksation);
        newBatch.setBusinessUnit(worksation.getBusinessUnit());
        newBatch = com.jalrovik.uhf.UhfServerManager.getInstance().createMultiReadScanBatch(newBatch);
        return newBatch;
    }

    public static MultiReader createMultiReader(WorkstationUHFReader workstationUHFReader) {
        if (workstationUHFReader == null) {
            throw new IllegalArgumentException("WorkstationUHFReader cannot be null!");
        }
        MultiReader multiReader = new MultiReader(workstationUHFReader);
        return multiReader;
    }

    /**
     * Rewrites IDs in place. Every filter whose scan prefix matches applies in list order, so
     * later filters test the already rewritten ID, and the last match sets the container flag.
     */
    public static void replaceUHFTagFilterPrefix(Set<UniqueItemDTO> barcodes) {
        if (com.jalrovik.uhf.UhfServerManager.getInstance().getTagFilterList() != null
                && !(com.jalrovik.uhf.UhfServerManager.getInstance().getTagFilterList().isEmpty())) {
            for (UniqueItemDTO newIdCode : barcodes) {
                for (UHFTagFilter filter : com.jalrovik.uhf.UhfServerManager.getInstance().getTagFilterList()) {
                    if (newIdCode.getIdCode().startsWith(filter.getScanPrefixFilter())) {
                        if ((filter.getReplacePrefix() != null) && (filter.getReplaceWith() != null)) {
                            // replaceFirst reads the replace prefix as a regular expression.
                            newIdCode.setIdCode(newIdCode.getIdCode().replaceFirst(filter.getReplacePrefix(), filter.getReplaceWith()));
                        }
                        newIdCode.setContainerTag(filter.isContainerTag());
                    }
                }
            }
        }
    }
}
