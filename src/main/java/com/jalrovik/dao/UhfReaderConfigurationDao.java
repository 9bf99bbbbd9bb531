/*
 * Replaces the stored UHF reader configurations with the list the server gave, in one transaction
 * from the class-level @Transactional.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.UhfReaderConfigurationEntity;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local UHF reader configurations.
 */
@Repository
@Transactional
public class UhfReaderConfigurationDao extends AbstractDao {

    /**
     * An empty list removes every stored reader configuration.
     */
    public void updateUhfReaderConfiguration(List<UhfReaderConfigurationEntity> uhfReaderConfigurations) {
        replaceAll(UhfReaderConfigurationEntity.class, uhfReaderConfigurations);
    }
}
