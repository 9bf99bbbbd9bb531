/*
 * Writes the local batch rows. It creates a row, flags one for deletion by its batch id, and
 * deletes one by that id, and each public call runs in its own transaction through the class-level
 * @Transactional.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.MultiReadScanBatchEntity;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local mirror of the batches created on the server.
 */
@Repository
@Transactional
public class MultiReadScanBatchDao extends AbstractDao {

    public void create(MultiReadScanBatchEntity multiReadScanBatchEntity) {
        entityManager.persist(multiReadScanBatchEntity);
    }

    /**
     * A bulk JPQL update bypasses the persistence context, so an entity already loaded keeps its
     * old flag until it is reloaded. An id with no row changes nothing.
     */
    public void markMultiReadScanBatchEligibleForDeletion(long multiReadScanBatchId) {
        entityManager.createQuery("UPDATE MultiReadScanBatchEntity b SET b.eligibleForDeletion = true WHERE b.multiReadScanBatchId = :id")
                .setParameter("id", multiReadScanBatchId)
                .executeUpdate();
    }

    /**
     * Deletes through a query on the id, so the argument need not be a managed entity; only its
     * batch id is read.
     */
    public void remove(MultiReadScanBatchEntity multiReadScanBatchEntity) {
        entityManager.createQuery("DELETE FROM MultiReadScanBatchEntity b WHERE b.multiReadScanBatchId = :id")
                .setParameter("id", multiReadScanBatchEntity.getMultiReadScanBatchId())
                .executeUpdate();
    }
}
