/*
 * Stand-in for the application server library's multi-read scan batch (absgroup, not served by
 * any registry). Only the members the UHF concentrator calls.
 */
package absgroup.bl.scan;

import absgroup.bl.applicationaccess.BusinessUnit;
import absgroup.bl.applicationaccess.Workstation;

import java.sql.Timestamp;

public class MultiReadScanBatch {

    private long id;
    private Timestamp timestamp;
    private Workstation workstation;
    private BusinessUnit businessUnit;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    @Override
    public String toString() {
        return "MultiReadScanBatch[" + id + ", " + workstation + "]";
    }
}
