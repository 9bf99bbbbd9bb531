/*
 * Stand-in for the application server library's scanned item (absgroup, not served by any
 * registry): a tag id, when it was scanned and whether it marks a container. Only the members the
 * UHF concentrator calls.
 */
package absgroup.dto.uhf;

public class UniqueItemDTO {

    private String idCode;
    private long scanTimeStamp;
    private boolean containerTag;

    public UniqueItemDTO(String idCode, long scanTimeStamp, boolean containerTag) {
        this.idCode = idCode;
        this.scanTimeStamp = scanTimeStamp;
        this.containerTag = containerTag;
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

    public boolean isContainerTag() {
        return containerTag;
    }

    public void setContainerTag(boolean containerTag) {
        this.containerTag = containerTag;
    }

    @Override
    public String toString() {
        return idCode + (containerTag ? "(container)" : "");
    }
}
