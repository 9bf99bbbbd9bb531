/*
 * Holds one scanned item as a persisted row: its id code, when it was scanned, whether it is a
 * container tag and the workstation it was scanned at.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A scanned item kept in the local database until it can be uploaded.
 */
@Entity
public class UniqueItemEntity {

    /**
     * IDENTITY lets the database assign the key on insert, so a new entity keeps id 0 until it has
     * been persisted; leave it unset for new rows.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * Nothing here makes the code unique; two rows may carry the same code under different ids.
     */
    private String idCode;
    private long scanTimeStamp;
    private boolean containerTag;
    private long workstationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getScanTimeStamp() {
        return scanTimeStamp;
    }

    public void setScanTimeStamp(long scanTimeStamp) {
        this.scanTimeStamp = scanTimeStamp;
    }

    public boolean isContainerTag() {
        return containerTag;
    }

    public void setContainerTag(boolean containerTag) {
        this.containerTag = containerTag;
    }

    public long getWorkstationId() {
        return workstationId;
    }

    public void setWorkstationId(long workstationId) {
        this.workstationId = workstationId;
    }

    @Override
    public String toString() {
        return "UniqueItemEntity[id=" + id + ", idCode=" + idCode + ", scanTimeStamp=" + scanTimeStamp + ", containerTag=" + containerTag + ", workstationId=" + workstationId + "]";
    }
}
