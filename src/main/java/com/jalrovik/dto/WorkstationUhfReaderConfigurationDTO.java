/*
 * Pairs one workstation entity with one reader configuration entity. Both are set after
 * construction and are null until then.
 */
package com.jalrovik.dto;

import com.jalrovik.entities.UhfReaderConfigurationEntity;
import com.jalrovik.entities.WorkstationEntity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A workstation of the concentrator configuration with the UHF reader that serves it.
 */
public class WorkstationUhfReaderConfigurationDTO {

    private WorkstationEntity workstationEntity;
    private UhfReaderConfigurationEntity readerConfigurationEntity;

    /**
     * Keeps one reader per pair, in list order, so the result is the same size as the input and a
     * pair with no reader adds a null. An empty input gives an empty list, and a null input throws
     * NullPointerException at stream().
     */
    public static List<UhfReaderConfigurationEntity> extractReaderConfigurationEntityListFromWorkstationUhfReaderConfigurationDTOList(
            List<WorkstationUhfReaderConfigurationDTO> workstationUhfReaderConfigurations) {
        return workstationUhfReaderConfigurations.stream()
                .map(WorkstationUhfReaderConfigurationDTO::getReaderConfigurationEntity)
                .collect(Collectors.toList());
    }

    public WorkstationEntity getWorkstationEntity() {
        return workstationEntity;
    }

    public void setWorkstationEntity(WorkstationEntity workstationEntity) {
        this.workstationEntity = workstationEntity;
    }

    public UhfReaderConfigurationEntity getReaderConfigurationEntity() {
        return readerConfigurationEntity;
    }

    public void setReaderConfigurationEntity(UhfReaderConfigurationEntity readerConfigurationEntity) {
        this.readerConfigurationEntity = readerConfigurationEntity;
    }

    @Override
    public String toString() {
        // Both entities print through their own toString, and an unset one prints as null.
        return "WorkstationUhfReaderConfigurationDTO[" + workstationEntity + ", " + readerConfigurationEntity + "]";
    }
}
