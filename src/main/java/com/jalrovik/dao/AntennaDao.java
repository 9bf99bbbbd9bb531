/*
 * Replaces the stored UHF antenna configurations with the list the server gave, in one transaction
 * from the class-level @Transactional.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.AntennaEntity;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local UHF antenna configurations.
 */
@Repository
@Transactional
public class AntennaDao extends AbstractDao {

    /**
     * An empty list leaves the antenna table empty.
     */
    public void updateUhfAntennaConfiguration(List<AntennaEntity> uhfAntennas) {
        replaceAll(AntennaEntity.class, uhfAntennas);
    }
}
