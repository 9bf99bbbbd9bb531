/*
 * Runs once Spring Boot reports the application ready. It prints the configuration properties,
 * sets up debug logging, loads certificates and checks the stored credentials. Only if the
 * credentials pass does it initialize the concentrator configuration, start the UHF server manager
 * and log the start. Any exception along the way is logged as fatal and triggers a shutdown with
 * the error code.
 */
package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.service.AuthenticationService;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;
import com.jalrovik.uhf.UhfServerManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements ApplicationListener<ApplicationReadyEvent> {

  @Autowired
  private ApplicationShutdown appShutdown;

  @Autowired
  private ApplicationProperties property;

  @Autowired
  private UhfConcentratorConfigurationService uhfConcentratorService;

  @Autowired
  private AuthenticationService authenticationService;

  @Autowired
  private UhfServerManager uhfConcentratorManager;

  private LoggingHandler logger = new LoggingHandler(this.getClass());

  @Override
  public void onApplicationEvent(final ApplicationReadyEvent event) {
    // Every startup step runs inside this try, including the credential failure thrown by
    // initialize, so any failure ends in a shutdown rather than a half-started application.
    try {
      property.printConfigProperties();
      logger.configureDebugCheckedFromUiConsole();
      initialize();
    } catch (final Exception e) {
      logger.fatal("Error on application startup ", e);
      appShutdown.initializeShutdown(Constants.SHUTDOWN_ERROR);
    }
  }

  private void initialize() {
    authenticationService.loadCertificatesFromDisk();
    if (authenticationService.checkStoredCredentials()) {
      // The concentrator configuration is set up before the manager is told to start working.
      uhfConcentratorService.initializeConcentratorConfiguration();
      uhfConcentratorManager.startWorking();
      logAppStarted();
    } else {
      // Throwing here skips the configuration and manager start, and lets the catch in
      // onApplicationEvent shut the application down.
      throw new RuntimeException("Invalid systemuser/password!");
    }
  }

  private void logAppStarted() {
    logger.info("UHF Concentrator application started");
    // getImplementationVersion comes from the jar manifest and is null when that entry is absent,
    // so this can log "Version: null".
    logger.info("Version: " + UhfConcentratorApplication.class.getPackage().getImplementationVersion());
  }

}
