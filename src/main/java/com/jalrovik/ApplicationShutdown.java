package com.jalrovik;

import com.jalrovik.log.LoggingHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Ends the program: closes the Spring context, which runs the ShutdownHandler, then exits the
 * process with the given status.
 */
@Component
public class ApplicationShutdown {

    @Autowired
    private ApplicationContext context;

    private LoggingHandler logger = new LoggingHandler(getClass());

    public void initializeShutdown(int returnCode) {
        logger.info("Shutting down with status " + returnCode);
        System.exit(SpringApplication.exit(context, () -> returnCode));
    }
}
