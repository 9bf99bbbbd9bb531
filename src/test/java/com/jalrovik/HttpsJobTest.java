package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrovik.restclient.service.AuthenticationService;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import standin.appserver.AppServerStandIn;

/**
 * The concentrator against the server stand-in over HTTPS, trusting the certificate in
 * absrest_certificates, with its own web server on the SSL port. The key stores are made here with
 * keytool.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:https;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE",
        "abs.url.protocol=HTTPS", "server.ssl.enabled=true", "server.ssl.key-store=tls/server.p12",
        "server.ssl.key-store-password=changeit", "server.ssl.key-store-type=PKCS12", "server.ssl.key-store-alias=server"},
        webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class HttpsJobTest {

    // Relative to the working directory; the context's key-store property also names a file under
    // tls.
    private static final Path TLS = Paths.get("tls");
    private static final Path CERTIFICATES = Paths.get("absrest_certificates");
    private static AppServerStandIn appServer;
    private static int sslPort;

    @MockBean
    private ApplicationShutdown applicationShutdown;
    @Autowired
    private AuthenticationService authenticationService;

    // Runs keytool from the running JDK and fails unless it exits with 0; inheritIO puts its
    // output in the test log.
    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        assertThat(new ProcessBuilder(command).inheritIO().start().waitFor()).isZero();
    }

    private static void makeKeyStore(String alias) throws Exception {
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", "tls/" + alias + ".p12",
                "-storepass", "changeit", "-keypass", "changeit");
        // -rfc writes the certificate as PEM text.
        keytool("-exportcert", "-rfc", "-alias", alias, "-keystore", "tls/" + alias + ".p12", "-storepass", "changeit",
                "-file", "tls/" + alias + ".pem");
    }

    @BeforeAll
    static void startHttpsAppServer() throws Exception {
        // Clears what earlier runs left, since -genkeypair refuses an alias already in the store.
        FileSystemUtils.deleteRecursively(TLS);
        FileSystemUtils.deleteRecursively(CERTIFICATES);
        Files.createDirectories(TLS);
        Files.createDirectories(CERTIFICATES);
        makeKeyStore("server");
        makeKeyStore("other");
        Files.copy(TLS.resolve("server.pem"), CERTIFICATES.resolve("server.pem"));
        // A file that is not a certificate lies beside the real one while the context starts.
        Files.writeString(CERTIFICATES.resolve("broken.crt"), "not a certificate");

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode configuration = (ObjectNode) mapper.readTree(ConcentratorContextTest.resource("appserver-test.json").toFile());
        // put returns the node, so the calls chain; putArray replaces the workstation list with an
        // empty one.
        configuration.put("keyStore", "tls/server.p12").put("keyStorePassword", "changeit").putArray("workstations");
        mapper.writeValue(TLS.resolve("appserver-https.json").toFile(), configuration);
        appServer = new AppServerStandIn(TLS.resolve("appserver-https.json"));
        appServer.start();
        // Port 0 lets the system pick a free port; the socket closes at once so the application
        // can bind that port.
        try (ServerSocket freePort = new ServerSocket(0)) {
            sslPort = freePort.getLocalPort();
        }
    }

    @AfterAll
    static void stopHttpsAppServer() {
        appServer.stop();
    }

    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) {
        registry.add("abs.applicationserver.restEndpoint.port", () -> appServer.getPort());
        registry.add("server.ssl.port", () -> sslPort);
    }

    @Test
    void callsGoOverTlsTrustingOnlyTheCertificatesOnDisk() throws Exception {
        // Startup logged in over TLS, opened a session and did not ask for a shutdown.
        verify(applicationShutdown, never()).initializeShutdown(anyInt());
        assertThat(appServer.getEvents()).anyMatch(event -> event.endsWith("opened, valid 1800 s"));

        // Once only the other certificate is trusted after reloading, the server's certificate no
        // longer validates and the credential check returns false.
        Files.delete(CERTIFICATES.resolve("server.pem"));
        Files.copy(TLS.resolve("other.pem"), CERTIFICATES.resolve("other.pem"));
        authenticationService.loadCertificatesFromDisk();
        assertThat(authenticationService.testConnectionAndCredentials()).isFalse();
    }

    @Test
    void embeddedWebServerListensOnTheSslPort() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TLS.resolve("server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusts the certificate held in server.p12, so the handshake succeeds only if the
        // embedded server presents that certificate.
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket("localhost", sslPort)) {
            socket.startHandshake();
            assertThat(socket.getSession().getProtocol()).startsWith("TLS");
        }
    }
}
