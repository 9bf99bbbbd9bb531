/*
 * Checks what the start of the inherited context left behind: the properties file on disk, the
 * local database, the header info and the reader list of the manager singleton. It also reruns the
 * start by calling onApplicationEvent directly, once with a wrong password and once with an
 * unknown concentrator code. Each rerun must end in applicationShutdown being asked for the error
 * shutdown. Both reruns put the changed public fields back in finally. The password rerun also
 * restores the authentication service and the properties file, since later tests read them.
 */
package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.jalrovik.constants.Constants;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.http.UhfStatusInfo;
import com.jalrovik.restclient.service.AuthenticationService;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.UhfServerManager;
import com.jalrovik.util.EncryptionService;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StartJobTest extends ConcentratorContextTest {

    @Autowired
    private ApplicationProperties property;
    @Autowired
    private ApplicationStartup applicationStartup;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private EncryptionService encryptionService;
    @Autowired
    private EntityManager entityManager;

    @Test
    void startEncryptsThePasswordStoresTheConfigurationAndStartsOneReaderPerWorkstation() throws Exception {
        // The start of the shared context must not have asked for any shutdown.
        verify(applicationShutdown, never()).initializeShutdown(anyInt());
        Properties stored = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(Constants.APPLICATION_PROPERTIES_FILEPATH))) {
            stored.load(reader);
        }
        // The start leaves the plain password empty in the file and stores its encrypted form,
        // which must decrypt to the configured "uhfsecret".
        assertThat(stored.getProperty(Constants.PROPERTY_SYSTEM_USER_PASSWORD)).isEmpty();
        assertThat(encryptionService.decrypt(stored.getProperty(Constants.PROPERTY_SYSTEM_USER_ENCRYPED_PASSWORD))).isEqualTo("uhfsecret");

        assertThat(LocalDatabaseHandler.getInstance().getGeneralConfiguration().getPlantCode()).isEqualTo("PL21");
        // One configuration row per reader, found by its address.
        assertThat(entityManager.createQuery("SELECT r.ipAddress FROM UhfReaderConfigurationEntity r").getResultList())
                .containsExactlyInAnyOrder(READER_A, READER_B);
        assertThat(entityManager.createQuery("SELECT t.scanPrefixFilter FROM TagFilterEntity t").getResultList()).containsExactly("3034");
        // Right after the start, the header lists both readers as not connected yet.
        assertThat(UhfConsoleHeaderInfo.getInstance().getUhfStatusInfoList())
                .extracting(UhfStatusInfo::getIp, UhfStatusInfo::getReaderStatus)
                .containsExactlyInAnyOrder(tuple(READER_A, UhfStatusInfo.Status.NOT_CONNECTED), tuple(READER_B, UhfStatusInfo.Status.NOT_CONNECTED));
        assertThat(UhfServerManager.getInstance().getMultiReaders()).extracting(MultiReader::getIpAddress)
                .containsExactlyInAnyOrder(READER_A, READER_B);
        assertThat(UhfServerManager.getInstance().isOffline()).isFalse();
    }

    @Test
    void wrongPasswordEndsTheStartWithTheErrorShutdown() throws Exception {
        // A start rewrites the properties file, as the first test shows, so its bytes are kept to
        // be written back.
        byte[] storedProperties = Files.readAllBytes(Paths.get(Constants.APPLICATION_PROPERTIES_FILEPATH));
        String password = property.password;
        property.password = "wrong";
        try {
            // The event is passed as null, which works only while onApplicationEvent does not read
            // its argument.
            applicationStartup.onApplicationEvent(null);
            verify(applicationShutdown).initializeShutdown(Constants.SHUTDOWN_ERROR);
        } finally {
            property.password = password;
            // The password is also set back on the authentication service, which the rerun may
            // have left with the wrong one.
            authenticationService.setPass(password);
            Files.write(Paths.get(Constants.APPLICATION_PROPERTIES_FILEPATH), storedProperties);
        }
    }

    @Test
    void unknownConcentratorCodeEndsTheStartWithTheErrorShutdown() {
        String concentratorCode = property.concentratorCode;
        // appServer answers 404 to a configuration request whose code is not its concentrator
        // code.
        property.concentratorCode = "UNKNOWN";
        try {
            applicationStartup.onApplicationEvent(null);
            verify(applicationShutdown).initializeShutdown(Constants.SHUTDOWN_ERROR);
        } finally {
            property.concentratorCode = concentratorCode;
        }
    }
}
