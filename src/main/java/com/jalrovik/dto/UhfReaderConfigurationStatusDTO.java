/*
 * Immutable pairing of reader configuration ids with one status shared by all of them, so readers
 * in different states need separate instances.
 */
package com.jalrovik.dto;

import java.util.List;

/**
 * Status of unattended UHF readers: 1 connected, -1 disconnected.
 */
public class UhfReaderConfigurationStatusDTO {

    /**
     * Kept as passed, not copied.
     */
    private final List<Long> uhfReaderConfigurationIds;
    private final int status;

    public UhfReaderConfigurationStatusDTO(List<Long> uhfReaderConfigurationIds, int status) {
        this.uhfReaderConfigurationIds = uhfReaderConfigurationIds;
        this.status = status;
    }

    public List<Long> getUhfReaderConfigurationIds() {
        return uhfReaderConfigurationIds;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "UhfReaderConfigurationStatusDTO[uhfReaderConfigurationIds=" + uhfReaderConfigurationIds + ", status=" + status + "]";
    }
}
