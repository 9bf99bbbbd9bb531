/*
 * Stores one row for each batch, keyed by the id the server gave it, with a deletion flag and a
 * creation time that this class does not interpret.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Local mirror of a multi-read scan batch created on the server.
 */
@Entity
public class MultiReadScanBatchEntity {

    /**
     * Not generated locally: the caller copies the server's id in, so two saves with the same
     * batch id target one primary key.
     */
    @Id
    private long multiReadScanBatchId;
    /**
     * Primitive, so a new entity starts as not eligible (false) until it is set.
     */
    private boolean eligibleForDeletion;
    private long creationTimestamp;

    public long getMultiReadScanBatchId() {
        return multiReadScanBatchId;
    }

    public void setMultiReadScanBatchId(long multiReadScanBatchId) {
        this.multiReadScanBatchId = multiReadScanBatchId;
    }

    public boolean isEligibleForDeletion() {
        return eligibleForDeletion;
    }

    public void setEligibleForDeletion(boolean eligibleForDeletion) {
        this.eligibleForDeletion = eligibleForDeletion;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    @Override
    public String toString() {
        return "MultiReadScanBatchEntity[multiReadScanBatchId=" + multiReadScanBatchId + ", eligibleForDeletion=" + eligibleForDeletion + ", creationTimestamp=" + creationTimestamp + "]";
    }
}
