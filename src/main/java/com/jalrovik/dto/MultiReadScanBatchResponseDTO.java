package com.jalrovik.dto;

/**
 * The server's answer to a batch creation: the id it gave the batch.
 */
public class MultiReadScanBatchResponseDTO {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MultiReadScanBatchResponseDTO[id=" + id + "]";
    }
}
