/*
 * Holds process-wide settings in one lazily created instance: a debug flag, a start timestamp and
 * the concentrator code from the application properties file. Callers get the instance through
 * getInstance and must call initialize before reading the starting time, which stays zero until
 * then.
 */
package com.jalrovik.config;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;

public class ConfigurationManager {
		
	private boolean debugMode;
	private long concentratorStartingTime;
	private String lightsEnabled;
	
	private LoggingHandler logger;
	
	private ConfigurationManager() {
				
		logger = new LoggingHandler(this.getClass());
		
	}

	/**
	 * Class loading creates INSTANCE on the first getInstance call, and the JVM makes that
	 * creation thread-safe without locking.
	 */
	private static class ConfigurationManagerInstanceHelper {
		private static final ConfigurationManager INSTANCE = new ConfigurationManager();
	}

	public static ConfigurationManager getInstance() {
		return ConfigurationManagerInstanceHelper.INSTANCE;		
	}
	
	public void initialize() {
		// The time is in milliseconds since the epoch.
		concentratorStartingTime = System.currentTimeMillis();
	}

	/**
	 * @return the debugMode
	 */
	public boolean isDebugMode() 
	{
		return debugMode;
	}

	/**
	 * @param debug the debugMode to set
	 */
	public void setDebugMode(boolean debug) 
	{
		this.debugMode = debug;
		logger.info("DebugMode: " + (this.debugMode ? "TRUE" : "FALSE"));
	}
	
	public boolean isUhfLicenseExceeded() {
		
		return false;
	}

	/**
	 * @return the lightsEnabled
	 */
	public String getLightsEnabled() 
	{
		return lightsEnabled;
	}
	
	public long getConcentratorStartingTime() {
		return concentratorStartingTime;
	}

	/**
	 * Read from the properties file under config, relative to the working directory.
	 */
	public String getConcentratorCode() {
		// Each call reads the file again through Utils.
		return Utils.retrievePropertyFromConfigurationFile(Constants.APPLICATION_PROPERTIES_FILEPATH,
				Constants.PROPERTY_CONCENTRATOR_CODE);
	}
	
}
