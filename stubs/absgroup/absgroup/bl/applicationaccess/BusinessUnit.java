/*
 * Stand-in for the application server library's business unit (absgroup, not served by any
 * registry). Only the members the UHF concentrator calls.
 */
package absgroup.bl.applicationaccess;

public class BusinessUnit {

    private long id;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }
}
