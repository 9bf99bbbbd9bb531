package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.uhf.LocalItemsProcessorRunnable;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * Without the Spring context the local database handler is not wired, so every pass over the
 * stored items fails with a runtime exception.
 */
class LocalItemsProcessorTest {

    @Test
    void failedPassLeavesTheProcessorWaitingForTheNextOneUntilItIsStopped() throws Exception {
        LocalItemsProcessorRunnable processor = new LocalItemsProcessorRunnable();
        processor.setShouldProcessItems(true);
        Thread thread = new Thread(processor);
        thread.start();
        ConcentratorContextTest.await("the first pass over", () -> EnumSet.of(Thread.State.WAITING, Thread.State.TERMINATED)
                .contains(thread.getState()));
        assertThat(thread.getState()).isEqualTo(Thread.State.WAITING);

        synchronized (LocalDatabaseHandler.getInstance()) {
            processor.setShouldStop(true);
            LocalDatabaseHandler.getInstance().notifyAll();
        }
        thread.join(10_000);
        assertThat(thread.isAlive()).isFalse();
    }
}
