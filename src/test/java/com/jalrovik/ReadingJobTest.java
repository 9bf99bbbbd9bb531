package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import absgroup.dto.uhf.UniqueItemDTO;

import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.http.UhfStatusInfo;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.UhfServerManager;
import com.jalrovik.util.Utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.test.util.ReflectionTestUtils;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReadingJobTest extends ConcentratorContextTest {

    /**
     * Workstation ids under which appServer files the items read by reader A and reader B.
     */
    private static final long WORKSTATION_A = 21;
    private static final long WORKSTATION_B = 22;

    private static boolean registered(long workstation, String item) {
        // A workstation with no registration yet gives the empty list and so false, not a null
        // pointer.
        return appServer.getRegisteredItems().getOrDefault(workstation, List.of()).contains(item);
    }

    private static boolean registeredTogether(String... items) {
        // appServer logs one event line per registration request, so a line holding every id means
        // they were sent together in one sub-batch.
        return appServer.getEvents().stream().anyMatch(event -> Arrays.stream(items).allMatch(event::contains));
    }

    @Test
    @Order(1)
    void subBatchIsSentWhenItHoldsTheMaximumNumberOfItemsOrWhenItsIntervalIsOver() throws Exception {
        readerA.setTags(List.of("E2000000000000000000A001"));
        await("the first tag", () -> registered(WORKSTATION_A, "E2000000000000000000A001"));
        long firstSubBatch = System.currentTimeMillis();

        // setTags replaces the whole list, so A001 is given again; only A002 and A003 are new.
        readerA.setTags(List.of("E2000000000000000000A001", "E2000000000000000000A002", "E2000000000000000000A003"));
        await("two tags, the maximum of a sub-batch", () -> registeredTogether("E2000000000000000000A002", "E2000000000000000000A003"));
        long sizeSubBatch = System.currentTimeMillis();
        // Two new tags fill a sub-batch, so it is sent without waiting for its interval, within
        // 3000 ms of the first registration.
        assertThat(sizeSubBatch - firstSubBatch).isLessThan(3000);

        readerA.setTags(List.of("E2000000000000000000A001", "E2000000000000000000A002", "E2000000000000000000A003",
                "E2000000000000000000A004"));
        // One new tag does not fill a sub-batch, so it goes out only when the interval is over.
        await("one tag, after the sub-batch interval", () -> registered(WORKSTATION_A, "E2000000000000000000A004"));
        assertThat(System.currentTimeMillis() - sizeSubBatch).isGreaterThanOrEqualTo(3500);
    }

    @Test
    @Order(2)
    void tagsReadByTheReaderAreRegisteredOnTheServerWithTheTagFilterApplied() throws Exception {
        readerB.setTags(List.of("3034000000000000000000B1", "E2000000000000000000B002"));
        // The configured prefix filter turns "3034000000000000000000B1" into
        // "CNT-000000000000000000B1" and marks it as a container, which appServer prints as
        // "(container)". The E2 tag does not start with the prefix and passes unchanged.
        await("the tags of reader B", () -> registered(WORKSTATION_B, "CNT-000000000000000000B1(container)")
                && registered(WORKSTATION_B, "E2000000000000000000B002"));
        assertThat(appServer.getEvents()).anyMatch(event -> event.startsWith("batch ") && event.endsWith("created for workstation 22"));
        // The last "on" must come after the first "off", i.e. the green light went off for the
        // sub-batch and came back.
        await("the green light switched off and on again for a sub-batch", () -> readerB.getGpoWrites().contains("GPO 3 (green) off")
                && readerB.getGpoWrites().lastIndexOf("GPO 3 (green) on") > readerB.getGpoWrites().indexOf("GPO 3 (green) off"));
    }

    @Test
    @Order(3)
    void tagFilterReplacesThePrefixOfMatchingIdsOnly() {
        UniqueItemDTO matching = new UniqueItemDTO("3034ABCD", 1L, false);
        // "3034" also occurs in this id, but not at its start, so it must stay untouched.
        UniqueItemDTO other = new UniqueItemDTO("E2003034", 1L, false);
        Set<UniqueItemDTO> items = new LinkedHashSet<>(List.of(matching, other));

        Utils.replaceUHFTagFilterPrefix(items);

        // "3034ABCD" loses its prefix and gets "CNT-": "CNT-ABCD".
        assertThat(matching.getIdCode()).isEqualTo("CNT-ABCD");
        assertThat(matching.isContainerTag()).isTrue();
        assertThat(other.getIdCode()).isEqualTo("E2003034");
        assertThat(other.isContainerTag()).isFalse();
    }

    @Test
    @Order(4)
    void lightIsGreenOnlineYellowInTheFirstHalfHourOfflineAndRedAfter() {
        UhfServerManager manager = UhfServerManager.getInstance();
        // Mocks stand for the readers, so only the light call that signalLights chooses needs to
        // be verified.
        MultiReader online = mock(MultiReader.class);
        MultiReader offline = mock(MultiReader.class);
        MultiReader longOffline = mock(MultiReader.class);
        manager.signalLights(online, true);
        manager.connectionDropped();
        try {
            manager.signalLights(offline, true);
            // Moves the private offline start 31 minutes back, past the half hour of the test
            // name, without waiting.
            ReflectionTestUtils.setField(manager, "timeOffline", System.currentTimeMillis() - 31 * 60 * 1000);
            manager.signalLights(longOffline, true);
        } finally {
            // In finally, so the singleton is not left offline for tests 5 and 6 even when a call
            // above throws.
            manager.connectionEstablished(true);
        }
        verify(online).enableGreenLight(true);
        verify(offline).enableYellowLight(true);
        verify(longOffline).enableRedLight(true);
    }

    @Test
    @Order(5)
    void readerThatDropsIsReportedDisconnectedThenConnectedWhenItIsBackAndReadsAgain() throws Exception {
        readerB.stop();
        await("status -1 of reader B", () -> appServer.getEvents().contains("reader configurations [202] status -1"));
        assertThat(statusInHeader(READER_B)).isEqualTo(UhfStatusInfo.Status.DISCONNECTED);

        readerB = startReader(READER_B, true);
        // The last status 1 line must come after the first status -1 line, i.e. after the drop.
        await("status 1 of reader B", () -> appServer.getEvents().lastIndexOf("reader configurations [202] status 1")
                > appServer.getEvents().indexOf("reader configurations [202] status -1"));
        assertThat(statusInHeader(READER_B)).isEqualTo(UhfStatusInfo.Status.CONNECTED);
        readerB.setTags(List.of("E2000000000000000000B003"));
        await("a tag read after the return", () -> registered(WORKSTATION_B, "E2000000000000000000B003"));
    }

    @Test
    @Order(6)
    void readerStoppedAndStartedAgainGoesOnSendingItsTags() throws Exception {
        // orElseThrow fails the test if the manager holds no reader for READER_A.
        MultiReader multiReader = UhfServerManager.getInstance().getMultiReaders().stream()
                .filter(reader -> READER_A.equals(reader.getIpAddress())).findFirst().orElseThrow();
        multiReader.stopReader();
        multiReader.startReader();

        readerA.setTags(List.of("E2000000000000000000A101"));
        await("the first tag after the restart", () -> registered(WORKSTATION_A, "E2000000000000000000A101"));
        // A second tag shows that reading goes on past the first report after the restart.
        readerA.setTags(List.of("E2000000000000000000A101", "E2000000000000000000A102"));
        await("a later tag after the restart", () -> registered(WORKSTATION_A, "E2000000000000000000A102"));
    }

    private static UhfStatusInfo.Status statusInHeader(String ip) {
        // orElseThrow fails the test if the header lists no reader with this address.
        return UhfConsoleHeaderInfo.getInstance().getUhfStatusInfoList().stream().filter(info -> info.getIp().equals(ip))
                .findFirst().orElseThrow().getReaderStatus();
    }
}
