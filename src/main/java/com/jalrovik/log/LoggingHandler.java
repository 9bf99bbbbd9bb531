package com.jalrovik.log;

import com.jalrovik.config.ConfigurationManager;
import com.jalrovik.constants.Constants;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Logging through log4j2 for the classes of the program, configured from the file under config.
 */
public class LoggingHandler {

    private final org.apache.logging.log4j.Logger logger;

    public LoggingHandler(Class<?> loggingClass) {
        logger = LogManager.getLogger(loggingClass);
    }

    /**
     * Ends the process when log4j2's implementation is not on the classpath.
     */
    public static void checkLog4JJarIncludes() {
        try {
            Class.forName("org.apache.logging.log4j.core.LoggerContext");
        } catch (ClassNotFoundException e) {
            System.err.println("log4j2 (log4j-core) is missing from the classpath: " + System.getProperty("java.class.path"));
            System.exit(Constants.SHUTDOWN_ERROR);
        }
    }

    /**
     * Configures log4j2 from the given file, relative to the working directory. Without the file,
     * log4j2 keeps its default configuration.
     */
    public static void initLogger(String configurationFilePath) {
        File configurationFile = new File(configurationFilePath);
        if (configurationFile.isFile()) {
            ((LoggerContext) LogManager.getContext(false)).setConfigLocation(configurationFile.toURI());
        } else {
            System.err.println("Logging configuration " + configurationFile.getAbsolutePath() + " not found, using log4j2 defaults");
        }
    }

    /**
     * The debug mode of the program follows the level the logging configuration gives this
     * logger.
     */
    public void configureDebugCheckedFromUiConsole() {
        ConfigurationManager.getInstance().setDebugMode(logger.isDebugEnabled());
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(Throwable throwable) {
        logger.error(throwable.toString(), throwable);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    public void fatal(String message, Throwable throwable) {
        logger.fatal(message, throwable);
    }
}
