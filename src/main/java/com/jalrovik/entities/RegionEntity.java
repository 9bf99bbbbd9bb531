/*
 * Persists one region as an assigned id plus a region code and its description; both strings may
 * be null, and toString then prints them as null.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A UHF region of the concentrator configuration.
 */
@Entity
public class RegionEntity {

    /**
     * No generated value, so each region needs its id set before it is persisted.
     */
    @Id
    private long id;
    private String regionCode;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "RegionEntity[id=" + id + ", regionCode=" + regionCode + ", description=" + description + "]";
    }
}
