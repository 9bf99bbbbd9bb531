/*
 * Stand-in for the application server library's workstation (absgroup, not served by any
 * registry). Only the members the UHF concentrator calls.
 */
package absgroup.bl.applicationaccess;

public class Workstation {

    private long id;
    private BusinessUnit businessUnit;
    private long tagValidationInterval;
    private long tagValidationMaxBatchSize;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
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
        return "Workstation[" + id + "]";
    }
}
