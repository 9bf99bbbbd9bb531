/*
 * Stand-in for the application server library's UHF reader configuration (absgroup, not served by
 * any registry). Only the members the UHF concentrator calls.
 */
package absgroup.bl.uhf;

public class UhfReaderConfiguration {

    private long id;
    private String ipAddress;
    private int portNumber;

    public long getID() {
        return id;
    }

    public void setID(long id) {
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

    @Override
    public String toString() {
        return "UhfReaderConfiguration[" + id + ", " + ipAddress + ":" + portNumber + "]";
    }
}
