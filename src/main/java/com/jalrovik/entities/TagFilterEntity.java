/*
 * Stores one filter rule as a persisted row of three strings and a flag under an assigned id; this
 * class only holds the values and applies nothing itself.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A tag filter: tag ids starting with the scan prefix get the replace prefix replaced and the container flag set.
 */
@Entity
public class TagFilterEntity {

    /**
     * Assigned id: it must be set before persisting, since no generator is declared.
     */
    @Id
    private long id;
    private String scanPrefixFilter;
    /**
     * Kept apart from the scan prefix, so the part that is replaced need not be the part that is
     * matched.
     */
    private String replacePrefix;
    private String replaceWith;
    /**
     * False in a new entity, the same as a tag that is not a container.
     */
    private boolean containerTag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getScanPrefixFilter() {
        return scanPrefixFilter;
    }

    public void setScanPrefixFilter(String scanPrefixFilter) {
        this.scanPrefixFilter = scanPrefixFilter;
    }

    public String getReplacePrefix() {
        return replacePrefix;
    }

    public void setReplacePrefix(String replacePrefix) {
        this.replacePrefix = replacePrefix;
    }

    public String getReplaceWith() {
        return replaceWith;
    }

    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    public boolean isContainerTag() {
        return containerTag;
    }

    public void setContainerTag(boolean containerTag) {
        this.containerTag = containerTag;
    }

    @Override
    public String toString() {
        return "TagFilterEntity[id=" + id + ", scanPrefixFilter=" + scanPrefixFilter + ", replacePrefix=" + replacePrefix + ", replaceWith=" + replaceWith + ", containerTag=" + containerTag + "]";
    }
}
