/*
 * Carries a concentrator configuration in five parts: the general configuration entity, the
 * workstation and reader pairs, the regions, the tag filters and the antennas. Each part is set
 * after construction and stays null until then. The list types match the replace methods of the
 * DAOs, so each list can be passed to its DAO as it is, and the getters return the stored lists
 * themselves.
 */
package com.jalrovik.dto;

import com.jalrovik.entities.AntennaEntity;
import com.jalrovik.entities.ConfigurationEntity;
import com.jalrovik.entities.RegionEntity;
import com.jalrovik.entities.TagFilterEntity;

import java.util.List;

/**
 * The configuration of a concentrator as the server gives it.
 */
public class UhfConcentratorConfigurationResponseDTO {

    private ConfigurationEntity uhfConfigurationEntity;
    /**
     * Each pair holds a workstation and its reader; WorkstationUhfReaderConfigurationDTO pulls out
     * just the readers for UhfReaderConfigurationDao.
     */
    private List<WorkstationUhfReaderConfigurationDTO> workstationUhfReaderConfigurations;
    private List<RegionEntity> uhfRegions;
    private List<TagFilterEntity> uhfTagFilters;
    private List<AntennaEntity> uhfAntennas;

    public ConfigurationEntity getUhfConfigurationEntity() {
        return uhfConfigurationEntity;
    }

    public void setUhfConfigurationEntity(ConfigurationEntity uhfConfigurationEntity) {
        this.uhfConfigurationEntity = uhfConfigurationEntity;
    }

    public List<WorkstationUhfReaderConfigurationDTO> getWorkstationUhfReaderConfigurations() {
        return workstationUhfReaderConfigurations;
    }

    public void setWorkstationUhfReaderConfigurations(List<WorkstationUhfReaderConfigurationDTO> workstationUhfReaderConfigurations) {
        this.workstationUhfReaderConfigurations = workstationUhfReaderConfigurations;
    }

    public List<RegionEntity> getUhfRegions() {
        return uhfRegions;
    }

    public void setUhfRegions(List<RegionEntity> uhfRegions) {
        this.uhfRegions = uhfRegions;
    }

    public List<TagFilterEntity> getUhfTagFilters() {
        return uhfTagFilters;
    }

    public void setUhfTagFilters(List<TagFilterEntity> uhfTagFilters) {
        this.uhfTagFilters = uhfTagFilters;
    }

    public List<AntennaEntity> getUhfAntennas() {
        return uhfAntennas;
    }

    public void setUhfAntennas(List<AntennaEntity> uhfAntennas) {
        this.uhfAntennas = uhfAntennas;
    }

    @Override
    public String toString() {
        // The lists print through their elements' toString, and a part that was never set prints
        // as null.
        return "UhfConcentratorConfigurationResponseDTO[" + uhfConfigurationEntity + ", workstations=" + workstationUhfReaderConfigurations
                + ", regions=" + uhfRegions + ", tagFilters=" + uhfTagFilters + ", antennas=" + uhfAntennas + "]";
    }
}
