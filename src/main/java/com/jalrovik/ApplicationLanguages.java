/*
 * Builds the Spring session locale resolver whose default locale comes from the abs.language
 * property, read through the injected ApplicationProperties. The property value is upper-cased and
 * then matched against the constant language codes.
 */
package com.jalrovik;

import com.jalrovik.constants.Constants;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The console languages: EN, FR, DE and IT, chosen by abs.language.
 */
@Component
public class ApplicationLanguages {

    /**
     * Injected by Spring, so calculateSessionLocaleResolver only works once this bean has been
     * wired.
     */
    @Autowired
    private ApplicationProperties property;

    /**
     * The default locale follows abs.language; another value gives English.
     */
    public SessionLocaleResolver calculateSessionLocaleResolver() {
        SessionLocaleResolver sessionLocaleResolver = new SessionLocaleResolver();
        // Only the default is set here; a locale stored later in a user's session takes its place
        // for that session.
        sessionLocaleResolver.setDefaultLocale(toLocale(property.language));
        return sessionLocaleResolver;
    }

    private Locale toLocale(String languageCode) {
        switch (String.valueOf(languageCode).toUpperCase(Locale.ROOT)) {
            case Constants.LANGUAGE_CODE_FR:
                return Locale.FRENCH;
            case Constants.LANGUAGE_CODE_DE:
                return Locale.GERMAN;
            case Constants.LANGUAGE_CODE_IT:
                return Locale.ITALIAN;
            default:
                return Locale.ENGLISH;
        }
    }
}
