/*
 * Entry point that configures log4j from a fixed properties file and then runs Spring Boot with
 * the banner turned off. Its bean methods hand Spring the objects returned by each class's
 * getInstance instead of constructing new ones. The locale resolver comes from the injected
 * languages bean. The manager bean waits on the database handler and header info beans.
 */
package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.uhf.UhfServerManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@SpringBootApplication
public class UhfConcentratorApplication {

  @Autowired
  private ApplicationLanguages languages;

  public static void main(final String[] args) {
    // Logging is set up before SpringApplication is created, so messages written while the context
    // starts already use this configuration.
    LoggingHandler.checkLog4JJarIncludes();
    LoggingHandler.initLogger(Constants.LOGGING_PROPERTIES_FILEPATH);
    final SpringApplication app = new SpringApplication(UhfConcentratorApplication.class);
    app.setBannerMode(Banner.Mode.OFF);
    app.run(args);
  }

  @Bean
  public SessionLocaleResolver localeResolver() {
    // languages is field-injected into this configuration object before Spring calls its bean
    // methods.
    return languages.calculateSessionLocaleResolver();
  }

  @Bean
  public LocalDatabaseHandler localDatabaseHandler() {
    return LocalDatabaseHandler.getInstance();
  }

  @Bean
  public UhfConsoleHeaderInfo uhfConsoleHeaderInfo() {
    return UhfConsoleHeaderInfo.getInstance();
  }

  /**
   * The manager is initialized when it is created, so that a shutdown finds it ready even when the
   * start fails; the start itself makes it work.
   */
  @Bean
  @DependsOn({"localDatabaseHandler", "uhfConsoleHeaderInfo"})
  public UhfServerManager uhfConcentratorManager() {
    // DependsOn makes Spring create the database handler and header info beans first, so they
    // already exist when initialize runs here.
    UhfServerManager.getInstance().initialize(false);
    return UhfServerManager.getInstance();
  }

}
