/*
 * Stand-in for the application server library's pairing of a workstation with its UHF reader
 * (absgroup, not served by any registry). Only the members the UHF concentrator calls.
 */
package absgroup.bl.uhf;

import absgroup.bl.applicationaccess.Workstation;

public class WorkstationUHFReader {

    private final Workstation workstation;
    private final UhfReaderConfiguration uhfReaderConfiguration;

    public WorkstationUHFReader(Workstation workstation, UhfReaderConfiguration uhfReaderConfiguration) {
        this.workstation = workstation;
        this.uhfReaderConfiguration = uhfReaderConfiguration;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public UhfReaderConfiguration getUhfReaderConfiguration() {
        return uhfReaderConfiguration;
    }

    @Override
    public String toString() {
        return "WorkstationUHFReader[" + workstation + ", " + uhfReaderConfiguration + "]";
    }
}
