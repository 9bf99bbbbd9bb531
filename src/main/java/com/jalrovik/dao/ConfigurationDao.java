/*
 * Stores the general configuration by deleting every existing row and merging the given one, in
 * the same transaction.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.ConfigurationEntity;

import java.util.Collections;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local general configuration: one row, the concentrator's.
 */
@Repository
@Transactional
public class ConfigurationDao extends AbstractDao {

    /**
     * The singleton list lets replaceAll do the work, so afterwards the table holds just this one
     * row.
     */
    public void updateGeneralConfiguration(ConfigurationEntity configuration) {
        replaceAll(ConfigurationEntity.class, Collections.singletonList(configuration));
    }
}
