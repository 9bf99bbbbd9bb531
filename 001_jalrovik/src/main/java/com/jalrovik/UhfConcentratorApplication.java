package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@SpringBootApplication
public class UhfConcentratorApplication {

  @Autowired
  private ApplicationLanguages languages;

  public static void main(final String[] args) {
    // Logging is checked and configured before Spring starts, so startup messages use the file
    // under config, relative to the working directory.
    LoggingHandler.checkLog4JJarIncludes();
    LoggingHandler.initLogger(Constants.LOGGING_PROPERTIES_FILEPATH);
    final SpringApplication app = new SpringApplication(UhfConcentratorApplication.class);
    app.setBannerMode(Banner.Mode.OFF);
    app.run(args);
  }

  /**
   * Spring MVC finds the locale resolver by the bean name "localeResolver", which comes from this
   * method name.
   */
  @Bean
  public SessionLocaleResolver localeResolver() {
    return languages.calculateSessionLocaleResolver();
  }

}
