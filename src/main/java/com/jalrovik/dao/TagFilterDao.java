/*
 * Replaces all stored tag filters with the given list in one transaction from the class-level
 * @Transactional.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.TagFilterEntity;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local tag filters.
 */
@Repository
@Transactional
public class TagFilterDao extends AbstractDao {

    /**
     * An empty list clears the tag filter table.
     */
    public void updateTagFilters(List<TagFilterEntity> tagFilters) {
        replaceAll(TagFilterEntity.class, tagFilters);
    }
}
