/*
 * Stand-in for the application server library's UHF call context (absgroup, not served by any
 * registry): the business unit and workstation a call is made for. Only the members the UHF
 * concentrator calls.
 */
package absgroup.dto.uhf;

public class UhfDTO {

    private long businessUnitID;
    private long workstationID;

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    @Override
    public String toString() {
        return "UhfDTO[businessUnitID=" + businessUnitID + ", workstationID=" + workstationID + "]";
    }
}
