/*
 * Holds shared constants: shutdown status values, HTTP status strings, request parameter names,
 * and configuration key names. It also builds relative file paths with File.separator, so they
 * resolve against the working directory. The property keys must match the placeholders in
 * ApplicationProperties, and AuthenticationService appends "=" to two of them when rewriting the
 * properties file. The private constructor keeps the class from being instantiated.
 */
package com.jalrovik.constants;

import java.io.File;

public class Constants {
	
    // Private constructor to make utility class not instantiable
    private Constants() {

    }

    /**
     * A normal shutdown uses 0 and an error uses -1.
     */
    public static final int SHUTDOWN_NORMAL = 0;
    public static final int SHUTDOWN_ERROR = -1;
    
    /**
     * Kept as strings so they can be compared with status text rather than numeric codes.
     */
    public static final String UNAUTHORIZED = "401";
    public static final String FORBIDDEN = "403";
    public static final String NOT_FOUND = "404";
    
    // Http request passed parameters
    public static final String PARAMETER_REQUEST_READER_ID = "readerID";
    public static final String PARAMETER_REQUEST_DEBUG_MODE = "debugMode";
    public static final String PARAMETER_REQUEST_SHUTDOWN = "shutdown";
    public static final String PARAMETER_REQUEST_LOGS_DATE = "logsDate";
    
	
    // Configuration folder
    public static final String CONFIG_FOLDER = "config";
    // Application properties file
    public static final String APPLICATION_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "application.properties";
    // Logging properties file    
    public static final String LOGGING_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "log4j2.properties";
	
    // Log folder
    public static final String LOG_FOLDER = "logs";
    // Logs archived date format
    public static final String LOG_ARCHIVE_DATE_TIME_FORMAT = "ddMMyyyyHHmmss";
    
    
    // System health check file
    public static final String SYSTEM_HEALTH_CHECK_FILENAME = "SystemHealthCheck";
    /**
     * With a "/" separator this gives logs/SystemHealthCheck.
     */
    public static final String SYSTEM_HEALTH_CHECK_FILEPATH = LOG_FOLDER + File.separator + SYSTEM_HEALTH_CHECK_FILENAME;
    /**
     * Underscores separate day, month, four-digit year, 24-hour hour, minute and second, so no
     * colons reach a file name.
     */
    public static final String SYSTEM_HEALTH_CHECK_DATE_TIME_FORMAT = "dd_MM_yyyy_HH_mm_ss";
    
    // Application name
    public static final String APPLICATION_NAME = "UHFC";
	
    // Properties
    public static final String PROPERTY_SYSTEM_USER_USERNAME = "abs.sysuser.username";
    /**
     * Used with "=" appended to find and blank the plain-text entry in the properties file.
     */
    public static final String PROPERTY_SYSTEM_USER_PASSWORD = "abs.sysuser.password";
    /**
     * The spelling ENCRYPED is part of the constant's name; renaming it means changing every
     * reference.
     */
    public static final String PROPERTY_SYSTEM_USER_ENCRYPED_PASSWORD = "abs.sysuser.encrypted.password";
    public static final String PROPERTY_CONCENTRATOR_CODE = "abs.concentrator.code";
    
    // Server ports properties
	public static final String PROPERTY_SERVER_PORT = "server.port";
	/**
	 * These keys only label values; ApplicationProperties binds its fields through its own
	 * placeholder strings.
	 */
	public static final String PROPERTY_SERVER_SSL_ENABLED = "server.ssl.enabled";
	public static final String PROPERTY_SERVER_SSL_PORT = "server.ssl.port";
	public static final String PROPERTY_SERVER_SSL_KEYSTORE_TYPE = "server.ssl.key-store-type";
    public static final String PROPERTY_SERVER_SSL_KEYSTORE = "server.ssl.key-store";
    public static final String PROPERTY_SERVER_SSL_KEYSTORE_PASSWORD = "server.ssl.key-store-password";
    public static final String PROPERTY_SERVER_SSL_KEYSTORE_ALIAS = "server.ssl.key-store-alias";
    
    // Language property
    public static final String PROPERTY_LANGUAGE = "abs.language";
	
    // Application server properties
    public static final String PROPERTY_APPLICATION_SERVER_URL_PROTOCOL = "abs.url.protocol";
	public static final String PROPERTY_APPLICATION_SERVER_HOSTNAME = "abs.applicationserver.hostname";
	public static final String PROPERTY_APPLICATION_SERVER_PORT = "abs.applicationserver.restEndpoint.port";
    /**
     * Logged beside the request timeout value in printConfigProperties.
     */
    public static final String PROPERTY_APPLICATION_SERVER_REQUEST_TIMEOUT = "abs.request.timeout";
    
    // Lights and antenna status check properties
    public static final String PROPERTY_LIGHTS_ENABLED = "abs.lights.enabled";
    public static final String PROPERTY_ANTENNA_STATUS_CHECKER_ENABLED = "abs.antenna.status.checker.enabled";
    // System uptime seconds period
    public static final String PROPERTY_UPTIME_SECONDS_CHECKER_PERIOD = "abs.uptime.seconds.checker.period";
    /**
     * Its value defaults to 1800 when the key is absent from the file.
     */
    public static final String PROPERTY_BATCH_CREATION_PERIOD = "abs.batch.creation.period";

	
	// ObjectDB configurations
    public static final String OBJECTDB_CONFIGURATION_PROPERTY = "objectdb.conf";
	/**
	 * With a "/" separator this resolves to config/objectdb.conf.
	 */
	public static final String OBJECTDB_CONFIGURATION_FILEPATH = CONFIG_FOLDER + File.separator + "objectdb.conf";
	public static final String OBJECTDB_DATABASE_FOLDER = "database";
	/**
	 * The database file sits in its own folder, database/uhfconcentrator.odb, outside config.
	 */
	public static final String OBJECTDB_DATABASE_FILEPATH =  OBJECTDB_DATABASE_FOLDER + File.separator + "uhfconcentrator.odb";

    
    // Language codes
    public static final String LANGUAGE_CODE_EN = "EN";
    /**
     * Two-letter upper-case codes, in the same style as LANGUAGE_CODE_EN.
     */
    public static final String LANGUAGE_CODE_FR = "FR";
    public static final String LANGUAGE_CODE_DE = "DE";
    public static final String LANGUAGE_CODE_IT = "IT";
    
 	// Http Pages
 	public static final String CONSOLE = "console";
 	/**
 	 * Carries a leading slash, unlike CONSOLE.
 	 */
 	public static final String DOWNLOAD_LOGS = "/downloadLogs";
 	
 	// Trusted certificates directory
 	public static final String CERTIFICATES_DIRECTORY = "trustedCAs";
 	
 	// Configuration keys and values
 	public static final String LOGGERS_PROPERTY = "loggers";
 	/**
 	 * "loggers", "logger" and "level" match key names in the log4j2 properties format, where a
 	 * logger's level sits under logger.<id>.level.
 	 */
 	public static final String LOGGER = "logger";
 	public static final String OCTANE_SDK_APPENDER = "OctaneSDKRollingFileAppender";
 	/**
 	 * The package prefix whose logging this appender and logger settings cover.
 	 */
 	public static final String OCTANE_SDK_PACKAGE = "org.llrp";
 	public static final String LEVEL = "level";
 	/**
 	 * Lower-case level names, as written in log4j2 properties files.
 	 */
 	public static final String DEBUG_VALUE = "debug";
 	public static final String INFO_VALUE = "info";
 	public static final String LANGUAGE = "language";
 	
 	/**
 	 * In Spring MVC a view name starting with "redirect:" sends a redirect instead of rendering a
 	 * view; callers append the target path.
 	 */
 	public static final String REDIRECT = "redirect:/";
 	
}
