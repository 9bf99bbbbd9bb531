/*
 * Persists one antenna as a row of plain values: an id, the number of the antenna and the id of
 * its reader configuration; the id is not generated, so it must be set before the entity is
 * persisted.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * An antenna of a configured UHF reader.
 */
@Entity
public class AntennaEntity {

    @Id
    private long id;
    /**
     * A plain long, not a JPA association, so nothing here checks that a row with this id exists.
     */
    private long uhfReaderConfigurationId;
    private int antennaNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUhfReaderConfigurationId() {
        return uhfReaderConfigurationId;
    }

    public void setUhfReaderConfigurationId(long uhfReaderConfigurationId) {
        this.uhfReaderConfigurationId = uhfReaderConfigurationId;
    }

    public int getAntennaNumber() {
        return antennaNumber;
    }

    public void setAntennaNumber(int antennaNumber) {
        this.antennaNumber = antennaNumber;
    }

    @Override
    public String toString() {
        return "AntennaEntity[id=" + id + ", uhfReaderConfigurationId=" + uhfReaderConfigurationId + ", antennaNumber=" + antennaNumber + "]";
    }
}
