package com.jalrovik.dto;

/**
 * A multi-read scan batch as sent to the server: the id (0 when it is to be created), the
 * workstation and business unit it belongs to and its creation time in epoch milliseconds.
 */
public class MultiReadScanBatchDTO {

    private final long id;
    private final long workstationId;
    private final long businessUnitId;
    private final long timestamp;

    public MultiReadScanBatchDTO(long id, long workstationId, long businessUnitId, long timestamp) {
        this.id = id;
        this.workstationId = workstationId;
        this.businessUnitId = businessUnitId;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public long getWorkstationId() {
        return workstationId;
    }

    public long getBusinessUnitId() {
        return businessUnitId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "MultiReadScanBatchDTO[id=" + id + ", workstationId=" + workstationId + ", businessUnitId=" + businessUnitId + ", timestamp=" + timestamp + "]";
    }
}
