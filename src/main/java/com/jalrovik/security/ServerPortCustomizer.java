package com.jalrovik.security;

import com.jalrovik.ApplicationProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

/**
 * Spring Boot calls this customizer on the embedded server factory before the server starts.
 */
@Component
public class ServerPortCustomizer implements WebServerFactoryCustomizer<ConfigurableWebServerFactory> {
    @Autowired
    private ApplicationProperties property;

    @Override
    public void customize(ConfigurableWebServerFactory factory) {
        // Only when SSL is enabled does this change anything: it switches to the SSL port and
        // attaches a keystore built from the properties. Otherwise the factory keeps its existing
        // port and has no SSL set here.
        if (property.serverUsesSSL) {
            factory.setPort(property.serverSSLPort);
            Ssl ssl = new Ssl();
            ssl.setKeyStore(property.serverKeystoreFile);
            ssl.setKeyStoreType(property.serverKeystoreType);
            ssl.setKeyStorePassword(property.serverKeystorePassword);
            ssl.setKeyAlias(property.serverKeystoreAlias);
            factory.setSsl(ssl);
        }
    }
}
