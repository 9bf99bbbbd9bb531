package com.jalrovik.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the lines of the Logger to the log files in its own thread, so that callers never wait
 * for the disk. The thread starts when it is created and ends with the program.
 */
public class UhfServerMessageQueueThread extends Thread {

    private final BlockingQueue<Runnable> messages = new LinkedBlockingQueue<>();
    private final LoggingHandler logger = new LoggingHandler(UhfServerMessageQueueThread.class);

    public UhfServerMessageQueueThread(String uhfServerIDCode) {
        super("UhfServerMessageQueue-" + uhfServerIDCode);
        setDaemon(true);
        start();
    }

    public void add(String message) {
        messages.add(() -> logger.info(message));
    }

    public void add(String source, String severity, String message, Throwable throwable) {
        messages.add(() -> logger.error(source + severity + " " + message, throwable));
    }

    @Override
    public void run() {
        try {
            while (true) {
                messages.take().run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
