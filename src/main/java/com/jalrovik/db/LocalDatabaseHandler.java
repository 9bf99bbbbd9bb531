/*
 * Maps the server's workstation and reader objects onto local entities and back, and stores and
 * reads them through a JPA entity manager together with the general configuration row and the
 * pending scanned items. The write methods shown here go through inTransaction, which wraps them
 * in a programmatic transaction from the injected transaction manager, while the read queries run
 * directly on the entity manager. Tag filters are handed on to TagFilterDao, which runs its own
 * transaction. The fields are filled by injection, so every method needs the instance that the
 * container has wired.
 */
package com.jalrovik.db;

import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.uhf.UhfReaderConfiguration;
import absgroup.bl.uhf.WorkstationUHFReader;
import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.dao.TagFilterDao;
import com.jalrovik.entities.ConfigurationEntity;
import com.jalrovik.entities.TagFilterEntity;
import com.jalrovik.entities.UhfReaderConfigurationEntity;
import com.jalrovik.entities.UniqueItemEntity;
import com.jalrovik.entities.WorkstationEntity;
import com.jalrovik.log.Logger;
import com.jalrovik.util.Utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Access to the local database: the configured readers and their workstations, the general
 * configuration and the items scanned while the server could not be reached. One instance, exposed
 * as the Spring bean; its monitor wakes the local items processor.
 */
public class LocalDatabaseHandler {

    /**
     * Shared entity manager injected by the container; the read methods use it with no transaction
     * of their own.
     */
    @PersistenceContext
    private EntityManager entityManager;
    /**
     * Used only by closeDatabase to shut down the persistence unit.
     */
    @Autowired
    private EntityManagerFactory entityManagerFactory;
    /**
     * Backs inTransaction; each call gets a new template on this manager.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    private TagFilterDao tagFilterDao;

    /**
     * Private, so code outside the class reaches the instance through getInstance.
     */
    private LocalDatabaseHandler() {
    }

    /**
     * Holder idiom: INSTANCE is created once, when getInstance first loads this class, and class
     * initialization makes that thread-safe.
     */
    private static final class SingletonHolder {
        private static final LocalDatabaseHandler INSTANCE = new LocalDatabaseHandler();
    }

    public static LocalDatabaseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Uses default template settings. A runtime exception thrown by work rolls the transaction
     * back and is rethrown to the caller.
     */
    private void inTransaction(Runnable work) {
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> work.run());
    }

    /**
     * Copies only the fields kept locally. The reader row refers to its workstation by id, not by
     * a relation. Both merges run in one transaction, so either both rows are written or neither
     * is.
     */
    public void addReader(Workstation workstation, UhfReaderConfiguration uhfReaderConfiguration) {
        WorkstationEntity workstationEntity = new WorkstationEntity();
        workstationEntity.setId(workstation.getID());
        workstationEntity.setBusinessUnitId(workstation.getBusinessUnit().getID());
        workstationEntity.setTagValidationInterval(workstation.getTagValidationInterval());
        workstationEntity.setTagValidationMaxBatchSize(workstation.getTagValidationMaxBatchSize());
        UhfReaderConfigurationEntity readerEntity = new UhfReaderConfigurationEntity();
        readerEntity.setId(uhfReaderConfiguration.getID());
        readerEntity.setIpAddress(uhfReaderConfiguration.getIpAddress());
        readerEntity.setPortNumber(uhfReaderConfiguration.getPortNumber());
        readerEntity.setWorkstationId(workstation.getID());
        inTransaction(() -> {
            entityManager.merge(workstationEntity);
            entityManager.merge(readerEntity);
        });
    }

    /**
     * Joins the two tables on workstation id. Each result row is an Object array in SELECT order:
     * index 0 holds the reader and index 1 the workstation. A reader whose workstation is not
     * stored is left out.
     */
    public List<WorkstationUHFReader> getReaders() {
        return entityManager.createQuery("SELECT r, w FROM UhfReaderConfigurationEntity r, WorkstationEntity w "
                + "WHERE w.id = r.workstationId", Object[].class)
                .getResultList().stream()
                .map(row -> Utils.createWorkstationUHFReader((WorkstationEntity) row[1], (UhfReaderConfigurationEntity) row[0]))
                .collect(Collectors.toList());
    }

    /**
     * Returns only workstations that at least one stored reader refers to, each listed once even
     * when several readers point to it.
     */
    public List<Workstation> findWorkstationsForStoredReaders() {
        return entityManager.createQuery("SELECT w FROM WorkstationEntity w WHERE w.id IN "
                + "(SELECT r.workstationId FROM UhfReaderConfigurationEntity r)", WorkstationEntity.class)
                .getResultList().stream()
                .map(Utils::createWorkstation)
                .collect(Collectors.toList());
    }

    /**
     * ConfigurationDao keeps this table to a single row. With no row the method returns null; with
     * several it returns whichever row the database lists first.
     */
    public ConfigurationEntity getGeneralConfiguration() {
        return entityManager.createQuery("SELECT c FROM ConfigurationEntity c", ConfigurationEntity.class)
                .getResultList().stream().findFirst().orElse(null);
    }

    /**
     * True once a general configuration row exists.
     */
    public boolean hasLocalConfiguration() {
        return getGeneralConfiguration() != null;
    }

    /**
     * Delegates, so the replacement runs inside TagFilterDao's own transaction.
     */
    public void updateTagFilters(List<TagFilterEntity> tagFilters) {
        tagFilterDao.updateTagFilters(tagFilters);
    }

    /**
     * All items are persisted in one transaction, so a failure on any item stores none of them.
     */
    public void addUniqueItemSet(Set<UniqueItemDTO> uniqueItems, long workstationID) {
        inTransaction(() -> uniqueItems.forEach(item -> {
            UniqueItemEntity entity = new UniqueItemEntity();
            entity.setIdCode(item.getIdCode());
            entity.setScanTimeStamp(item.getScanTimeStamp());
            entity.setContainerTag(item.isContainerTag());
            entity.setWorkstationId(workstationID);
            entityManager.persist(entity);
        }));
    }

    /**
     * Ordered by id, so repeated calls return the items in the same order.
     */
    public List<UniqueItemEntity> getUniqueItemsToBeProcessed(long workstationID) {
        return entityManager.createQuery("SELECT u FROM UniqueItemEntity u WHERE u.workstationId = :workstationId ORDER BY u.id",
                UniqueItemEntity.class)
                .setParameter("workstationId", workstationID)
                .getResultList();
    }

    /**
     * Deletes by the ids of the given entities in one bulk statement; copies already loaded
     * elsewhere stay in memory.
     */
    public void deleteItemCollection(List<UniqueItemEntity> uniqueItems) {
        List<Long> ids = uniqueItems.stream().map(UniqueItemEntity::getId).collect(Collectors.toList());
        inTransaction(() -> entityManager.createQuery("DELETE FROM UniqueItemEntity u WHERE u.id IN :ids")
                .setParameter("ids", ids)
                .executeUpdate());
    }

    /**
     * Counts the items of every workstation, not of one.
     */
    public int countStoredUniqueItemsInLocalDatabase() {
        return entityManager.createQuery("SELECT COUNT(u) FROM UniqueItemEntity u", Long.class)
                .getSingleResult().intValue();
    }

    /**
     * The isOpen check lets a second call do nothing but log. After closing, the entity manager's
     * queries can no longer reach a factory.
     */
    public void closeDatabase() {
        if (entityManagerFactory.isOpen()) {
            entityManagerFactory.close();
        }
        Logger.info("Local database closed");
    }
}
