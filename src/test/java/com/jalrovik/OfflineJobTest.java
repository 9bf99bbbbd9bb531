package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import absgroup.bl.applicationaccess.Workstation;
import absgroup.bl.scan.MultiReadScanBatch;
import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.entities.UniqueItemEntity;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.uhf.OnlineModeProcessor;
import com.jalrovik.uhf.UhfServerManager;
import com.jalrovik.util.LicenseCheckerRunnable;
import com.jalrovik.util.Utils;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A fixed order is needed because the tests share state; the first test ends with the server
 * restarted, and the later ones send to it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineJobTest extends ConcentratorContextTest {

    /**
     * Reader B's workstation.
     */
    private static final long WORKSTATION_B = 22;

    private final UhfServerManager manager = UhfServerManager.getInstance();
    private final LocalDatabaseHandler localDatabase = LocalDatabaseHandler.getInstance();

    private List<String> storedItems() {
        return localDatabase.getUniqueItemsToBeProcessed(WORKSTATION_B).stream().map(UniqueItemEntity::getIdCode)
                .collect(Collectors.toList());
    }

    private static boolean registered(String item) {
        return appServer.getRegisteredItems().getOrDefault(WORKSTATION_B, List.of()).contains(item);
    }

    private static Set<UniqueItemDTO> items(String id) {
        // A HashSet copy, which, unlike Set.of, accepts changes.
        return new HashSet<>(Set.of(new UniqueItemDTO(id, System.currentTimeMillis(), false)));
    }

    private MultiReadScanBatch batchOfWorkstationB() {
        Workstation workstation = localDatabase.findWorkstationsForStoredReaders().stream()
                .filter(w -> w.getID() == WORKSTATION_B).findFirst().orElseThrow();
        MultiReadScanBatch batch = new MultiReadScanBatch();
        batch.setWorkstation(workstation);
        batch.setTimestamp(new Timestamp(System.currentTimeMillis()));
        return batch;
    }

    @Test
    @Order(1)
    void itemsReadWhileTheServerIsAwayAreRegisteredOnceItIsBackAndRemovedLocally() throws Exception {
        LicenseCheckerRunnable checker = new LicenseCheckerRunnable();
        checker.run();
        assertThat(UhfConsoleHeaderInfo.getInstance().getLicenseConcentratorInfo().isLicenseExceeded()).isTrue();

        appServer.stop();
        checker.run();
        assertThat(manager.isOffline()).isTrue();
        // A second offline check must keep the time recorded when the server went away.
        Object timeOffline = ReflectionTestUtils.getField(manager, "timeOffline");
        checker.run();
        assertThat(ReflectionTestUtils.getField(manager, "timeOffline")).isEqualTo(timeOffline);

        readerB.setTags(List.of("3034000000000000000000C1"));
        await("the tag stored locally", () -> storedItems().contains("CNT-000000000000000000C1"));
        // Besides storing the tag, the concentrator must switch the yellow light on through reader
        // B's GPO 2.
        await("the yellow light", () -> readerB.getGpoWrites().contains("GPO 2 (yellow) on"));

        appServer.start();
        checker.run();
        assertThat(manager.isOffline()).isFalse();
        await("the stored tag registered", () -> registered("CNT-000000000000000000C1(container)"));
        await("the local items removed", () -> localDatabase.countStoredUniqueItemsInLocalDatabase() == 0);
        assertThat(appServer.getEvents()).anyMatch(event -> event.contains("CNT-000000000000000000C1") && event.contains("(antenna/sub-batch 1)"));
    }

    @Test
    @Order(2)
    void itemsWaitBehindItemsStillStoredLocally() throws Exception {
        // An item already stored locally makes the new one wait behind it: no event carries
        // sub-batch 7, and one event carries both items.
        localDatabase.addUniqueItemSet(items("E2000000000000000000D001"), WORKSTATION_B);

        new OnlineModeProcessor().sendBarcodesToProcess(Utils.createUhfDTO(batchOfWorkstationB().getWorkstation()),
                batchOfWorkstationB(), 7, items("E2000000000000000000D002"));

        await("both items registered", () -> registered("E2000000000000000000D002"));
        assertThat(appServer.getEvents()).noneMatch(event -> event.contains("(antenna/sub-batch 7)"));
        assertThat(appServer.getEvents()).anyMatch(event -> event.contains("E2000000000000000000D001") && event.contains("E2000000000000000000D002"));
    }

    @Test
    @Order(3)
    void itemsThatCannotBeSentAreStoredLocally() throws Exception {
        appServer.stop();
        try {
            new OnlineModeProcessor().sendBarcodesToProcess(Utils.createUhfDTO(batchOfWorkstationB().getWorkstation()),
                    batchOfWorkstationB(), 3, items("E2000000000000000000E001"));
            assertThat(storedItems()).contains("E2000000000000000000E001");
        } finally {
            appServer.start();
        }
    }
}
