/*
 * Holds the concentrator's general settings as one persisted row of strings under an assigned id;
 * the console header reads the description and both plant fields from it and keeps its own values
 * while no row exists.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * General configuration of this concentrator as the server gives it: description and plant.
 */
@Entity
public class ConfigurationEntity {

    /**
     * Assigned, not generated: the id must be set before persisting, and it stays 0 in a new
     * entity until then.
     */
    @Id
    private long id;
    /**
     * Not copied by the header refresh, which takes only the description and the two plant fields.
     */
    private String concentratorCode;
    private String concentratorDescription;
    private String plantCode;
    private String plantName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getConcentratorCode() {
        return concentratorCode;
    }

    public void setConcentratorCode(String concentratorCode) {
        this.concentratorCode = concentratorCode;
    }

    public String getConcentratorDescription() {
        return concentratorDescription;
    }

    public void setConcentratorDescription(String concentratorDescription) {
        this.concentratorDescription = concentratorDescription;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    @Override
    public String toString() {
        return "ConfigurationEntity[id=" + id + ", concentratorCode=" + concentratorCode + ", concentratorDescription=" + concentratorDescription + ", plantCode=" + plantCode + ", plantName=" + plantName + "]";
    }
}
