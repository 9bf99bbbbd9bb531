/*
 * Replaces all stored regions with the given list in one transaction from the class-level
 * @Transactional.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.RegionEntity;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local regions.
 */
@Repository
@Transactional
public class RegionDao extends AbstractDao {

    /**
     * An empty list clears the region table.
     */
    public void updateRegions(List<RegionEntity> uhfRegions) {
        replaceAll(RegionEntity.class, uhfRegions);
    }
}
