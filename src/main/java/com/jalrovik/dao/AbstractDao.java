package com.jalrovik.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Base of the local database DAOs: the shared entity manager and the replacement of a whole table
 * by the rows the server gave.
 */
public abstract class AbstractDao {

    @PersistenceContext
    protected EntityManager entityManager;

    protected <T> void replaceAll(Class<T> entityType, List<T> entities) {
        entityManager.createQuery("DELETE FROM " + entityType.getSimpleName()).executeUpdate();
        entities.forEach(entityManager::merge);
    }
}
