/*
 * Static helpers that turn stored entities into business-layer workstation and reader objects,
 * build scan DTOs and batches, rewrite scanned tag IDs through the server's tag filter list, and
 * read or rewrite configuration files. createWorkstationUHFReader builds its workstation through
 * createWorkstation, and the result can then be handed to createMultiReader. Batch creation and
 * tag filtering both go through the UhfServerManager singleton, which returns the stored batch and
 * holds the shared filter list. The file helpers log IOExceptions instead of throwing them.
 */
package com.jalrovik.util;

import absgroup.bl.applicationaccess.BusinessUnit;
import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.bl.uhf.UhfReaderConfiguration;
import absgroup.bl.uhf.WorkstationUHFReader;
import absgroup.dto.uhf.UhfDTO;
import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.entities.TagFilterEntity;
import com.jalrovik.entities.UhfReaderConfigurationEntity;
import com.jalrovik.entities.WorkstationEntity;
import com.jalrovik.log.Logger;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.UhfServerManager;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public final class Utils {

    /**
     * Private so this static-only class is never instantiated.
     */
    private Utils() {

    }

    /**
     * A null workstation leaves both IDs unset.
     */
    public static UhfDTO createUhfDTO(Workstation w) {
        UhfDTO dto = new UhfDTO();
        if (w != null) {
            // A non-null workstation must also have a business unit, or this call throws a
            // NullPointerException.
            dto.setBusinessUnitID(w.getBusinessUnit().getID());
            dto.setWorkstationID(w.getID());
        }
        return dto;
    }

    /**
     * The workstation must not be null, and callers get the batch the server returns, not the
     * local one.
     */
    public static MultiReadScanBatch createMultiReadScanBatch(Workstation workstation) {
        MultiReadScanBatch newBatch = new MultiReadScanBatch();
        // The timestamp is the local creation time, taken before the server round trip.
        newBatch.setTimestamp(new Timestamp(System.currentTimeMillis()));
        newBatch.setWorkstation(workstation);
        newBatch.setBusinessUnit(workstation.getBusinessUnit());
        return UhfServerManager.getInstance().createMultiReadScanBatch(newBatch);
    }

    public static MultiReader createMultiReader(WorkstationUHFReader workstationUHFReader) {
        // Fails fast here rather than passing null into the MultiReader constructor.
        if (workstationUHFReader == null) {
            throw new IllegalArgumentException("WorkstationUHFReader cannot be null!");
        }
        return new MultiReader(workstationUHFReader);
    }

    /**
     * Rewrites IDs in place. Every filter whose scan prefix matches applies in list order, so
     * later filters test the already rewritten ID, and the last match sets the container flag.
     */
    public static void replaceUHFTagFilterPrefix(Set<UniqueItemDTO> barcodes) {
        // A null or empty filter list leaves every barcode unchanged; the list is fetched again
        // from the manager on each use.
        if (UhfServerManager.getInstance().getTagFilterList() != null
                && !(UhfServerManager.getInstance().getTagFilterList().isEmpty())) {
            for (UniqueItemDTO uniqueItem : barcodes) {
                for (TagFilterEntity filter : UhfServerManager.getInstance().getTagFilterList()) {
                    // Both the ID code and the filter's scan prefix must be non-null. For example,
                    // a filter with scan prefix "AB", replace prefix "AB" and replacement "X"
                    // turns "AB12" into "X12", so a later filter with scan prefix "AB" no longer
                    // matches that item.
                    if (uniqueItem.getIdCode().startsWith(filter.getScanPrefixFilter())) {
                        if ((filter.getReplacePrefix() != null) && (filter.getReplaceWith() != null)) {
                            // replaceFirst reads the replace prefix as a regular expression.
                            uniqueItem.setIdCode(uniqueItem.getIdCode().replaceFirst(filter.getReplacePrefix(), filter.getReplaceWith()));
                        }
                        // Set on every match, even when the filter has no replacement pair.
                        uniqueItem.setContainerTag(filter.isContainerTag());
                    }
                }
            }
        }
    }

    public static Workstation createWorkstation(WorkstationEntity workstationEntity) {
        BusinessUnit businessUnit = new BusinessUnit();
        // The business unit carries only its ID; its other fields stay unset.
        businessUnit.setID(workstationEntity.getBusinessUnitId());
        Workstation workstation = new Workstation();
        workstation.setID(workstationEntity.getId());
        workstation.setBusinessUnit(businessUnit);
        workstation.setTagValidationInterval(workstationEntity.getTagValidationInterval());
        workstation.setTagValidationMaxBatchSize(workstationEntity.getTagValidationMaxBatchSize());
        return workstation;
    }

    public static WorkstationUHFReader createWorkstationUHFReader(WorkstationEntity workstationEntity,
                                                                  UhfReaderConfigurationEntity readerConfigurationEntity) {
        UhfReaderConfiguration uhfReaderConfiguration = new UhfReaderConfiguration();
        uhfReaderConfiguration.setID(readerConfigurationEntity.getId());
        uhfReaderConfiguration.setIpAddress(readerConfigurationEntity.getIpAddress());
        uhfReaderConfiguration.setPortNumber(readerConfigurationEntity.getPortNumber());
        // Each call builds a fresh Workstation, so readers made from the same entity do not share
        // one.
        return new WorkstationUHFReader(createWorkstation(workstationEntity), uhfReaderConfiguration);
    }

    public static String nowDateTimeFormatted() {
        // Zero-padded 24-hour time in the system default time zone.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Each line of the file that starts with a key of the map is replaced, whole, by that key's
     * value. The other lines stay as they are.
     */
    public static void replaceTextInFile(Map<String, String> changes, String filePath) {
        Path path = Paths.get(filePath);
        try {
            // Only the first map entry whose key prefixes the line is used, so with overlapping
            // keys the result depends on the map's iteration order. For example, the change
            // "port=" to "port=8080" turns the line "port=80" into "port=8080".
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8).stream()
                    .map(line -> changes.entrySet().stream().filter(change -> line.startsWith(change.getKey()))
                            .map(Map.Entry::getValue).findFirst().orElse(line))
                    .collect(Collectors.toList());
            // Rewrites the whole file with the mapped lines, in UTF-8.
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns null when the file cannot be read or has no such property.
     */
    public static String retrievePropertyFromConfigurationFile(String filePath, String propertyName) {
        Properties properties = new Properties();
        // Reading through a UTF-8 Reader means non-ASCII values load as written; on failure the
        // properties stay empty.
        try (Reader reader = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            Logger.log(e);
        }
        return properties.getProperty(propertyName);
    }
}
