/*
 * Persists one workstation as an assigned id, a description, a business unit id and two long
 * settings for tag validation, all stored as plain values with no relations mapped.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A workstation served by a UHF reader, with its sub-batch settings.
 */
@Entity
public class WorkstationEntity {

    /**
     * Not generated; the id must be set before the entity is persisted.
     */
    @Id
    private long id;
    private String workstationDescription;
    /**
     * A bare id, not a mapped relation.
     */
    private long businessUnitId;
    /**
     * A plain long whose unit this class does not fix; a new entity starts at 0.
     */
    private long tagValidationInterval;
    /**
     * Also 0 in a new entity; nothing here keeps it positive or bounds it.
     */
    private long tagValidationMaxBatchSize;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWorkstationDescription() {
        return workstationDescription;
    }

    public void setWorkstationDescription(String workstationDescription) {
        this.workstationDescription = workstationDescription;
    }

    public long getBusinessUnitId() {
        return businessUnitId;
    }

    public void setBusinessUnitId(long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public long getTagValidationInterval() {
        return tagValidationInterval;
    }

    public void setTagValidationInterval(long tagValidationInterval) {
        this.tagValidationInterval = tagValidationInterval;
    }

    public long getTagValidationMaxBatchSize() {
        return tagValidationMaxBatchSize;
    }

    public void setTagValidationMaxBatchSize(long tagValidationMaxBatchSize) {
        this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
    }

    @Override
    public String toString() {
        return "WorkstationEntity[id=" + id + ", workstationDescription=" + workstationDescription + ", businessUnitId=" + businessUnitId + ", tagValidationInterval=" + tagValidationInterval + ", tagValidationMaxBatchSize=" + tagValidationMaxBatchSize + "]";
    }
}
