/*
 * Persists the connection settings of one reader: an address string and an int port, the same pair
 * the console header matches when it sets a reader's status, plus the workstation it serves as a
 * bare id.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A configured UHF reader: its address, LLRP port and the workstation it serves.
 */
@Entity
public class UhfReaderConfigurationEntity {

    /**
     * Assigned, not generated; set it before persisting.
     */
    @Id
    private long id;
    private String ipAddress;
    private int portNumber;
    /**
     * A plain long rather than a relation, so nothing checks that the workstation row exists.
     */
    private long workstationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public long getWorkstationId() {
        return workstationId;
    }

    public void setWorkstationId(long workstationId) {
        this.workstationId = workstationId;
    }

    @Override
    public String toString() {
        return "UhfReaderConfigurationEntity[id=" + id + ", ipAddress=" + ipAddress + ", portNumber=" + portNumber + ", workstationId=" + workstationId + "]";
    }
}
