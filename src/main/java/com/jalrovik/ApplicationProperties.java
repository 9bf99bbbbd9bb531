/*
 * Binds startup settings from the Spring environment into public fields that other beans read
 * directly. Placeholders with a value after the colon fall back to it when the key is absent:
 * urlProtocol becomes HTTP and batchCreationPeriod becomes 1800. A key without a default that is
 * missing from the environment stops the context from starting. printConfigProperties logs some of
 * these values at debug level, each labelled with the key name held in Constants.
 */
package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationProperties {
	
    // Server ports properties
    @Value("${server.port}") 
	public int serverPort;   
    /**
     * When false, the SSL port and key-store fields below are still bound, so their keys must
     * still resolve.
     */
    @Value("${server.ssl.enabled}")
    public boolean serverUsesSSL;
    @Value("${server.ssl.port}")
    public int serverSSLPort;
    @Value("${server.ssl.key-store}")
    public String serverKeystoreFile;
    @Value("${server.ssl.key-store-type}")
    public String serverKeystoreType;
    @Value("${server.ssl.key-store-password}")
    public String serverKeystorePassword;
    /**
     * The SpEL default #{null} leaves the alias null, rather than an empty string, when the key is
     * absent.
     */
    @Value("${server.ssl.key-store-alias:#{null}}")
    public String serverKeystoreAlias;
    
    // System concentrator properties
    @Value("${abs.concentrator.code}") 
    public String concentratorCode;
    
    // System user properties
	@Value("${abs.sysuser.username}") 
    public String systemUser;
	/**
	 * AuthenticationService treats a null or blank value here as absent and decrypts
	 * encryptedPassword instead.
	 */
	@Value("${abs.sysuser.password}") 
    public String password;	
    @Value("${abs.sysuser.encrypted.password}") 
    public String encryptedPassword;
	
    // Language property
    @Value("${abs.language}") 
    public String language;
    
    // URL properties
	@Value("${abs.url.protocol:HTTP}") 
	public String urlProtocol;
	
    // Application server properties
	@Value("${abs.applicationserver.hostname}") 
	public String applicationServerHostname;
	/**
	 * Bound as int, so a non-numeric value in the file stops binding at startup.
	 */
	@Value("${abs.applicationserver.restEndpoint.port}") 
	public int applicationServerPort;
	@Value("${abs.applicationserver.restEndpoint.context}")
	public String wsDeployContext;
    /**
     * The unit is set by whoever reads this value; nothing here converts it.
     */
    @Value("${abs.request.timeout}") 
    public int requestTimeout;
    
    // Lights enabling property
    @Value("${abs.lights.enabled:Y}") 
    public String lightsEnabled;
    
    // Antenna status checker enabling property
    @Value("${abs.antenna.status.checker.enabled:N}")
    public String antennaStatusCheckerEnabled;
    
    // Uptime seconds checker period property
    @Value("${abs.uptime.seconds.checker.period:60}")
    public int uptimeSecondsCheckerPeriod;
    
    // Batch creation period property
    @Value("${abs.batch.creation.period:1800}")
    public int batchCreationPeriod;

    /**
     * Named after the runtime class, so log lines carry this bean's class name.
     */
    private LoggingHandler logger = new LoggingHandler(getClass());
    
    /**
     * Logs only the keys listed here, so neither password field nor any key-store value is written
     * to the log.
     */
    public void printConfigProperties() {
        // Log the loaded configuration properties at debug level
        logger.debug("Starting UHF Concentrator using classpath: \r\n" + System.getProperty("java.class.path"));
        logger.debug("Loaded property " + Constants.PROPERTY_CONCENTRATOR_CODE + ": " + concentratorCode);    
        logger.debug("Loaded property " + Constants.PROPERTY_SYSTEM_USER_USERNAME + ": " + systemUser);
        logger.debug("Loaded property " + Constants.PROPERTY_LANGUAGE + ": " + language);
        logger.debug("Loaded property " + Constants.PROPERTY_APPLICATION_SERVER_URL_PROTOCOL + ": " + urlProtocol);
        logger.debug("Loaded property " + Constants.PROPERTY_APPLICATION_SERVER_HOSTNAME + ": " + applicationServerHostname);
        logger.debug("Loaded property " + Constants.PROPERTY_APPLICATION_SERVER_PORT + ": " + applicationServerPort);
        logger.debug("Loaded property " + Constants.PROPERTY_APPLICATION_SERVER_REQUEST_TIMEOUT + ": " + requestTimeout);
        logger.debug("Loaded property " + Constants.PROPERTY_LIGHTS_ENABLED + ": " + lightsEnabled);
        logger.debug("Loaded property " + Constants.PROPERTY_ANTENNA_STATUS_CHECKER_ENABLED + ": " + antennaStatusCheckerEnabled);
        logger.debug("Loaded property " + Constants.PROPERTY_UPTIME_SECONDS_CHECKER_PERIOD + ": " + uptimeSecondsCheckerPeriod);
        logger.debug("Loaded property " + Constants.PROPERTY_BATCH_CREATION_PERIOD + ": " + batchCreationPeriod);    	
    }

}
