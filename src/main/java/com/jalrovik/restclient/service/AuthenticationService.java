/*
 * Holds the credentials and SSL context that RestWebClient reads whenever it builds a client, and
 * checks them against the server. checkStoredCredentials takes the user and password from
 * ApplicationProperties. If a plain password is configured, it is encrypted and written back to
 * the properties file; otherwise the encrypted one is decrypted. It then tests them through a real
 * server call. loadCertificatesFromDisk turns certificate files into a client SslContext trusting
 * only those certificates. Both must run before clients are built for their values to be used.
 */
package com.jalrovik.restclient.service;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestWebClient;
import com.jalrovik.util.EncryptionService;
import com.jalrovik.util.Utils;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Service
public class AuthenticationService {

    @Autowired
    private ApplicationProperties property;

    @Autowired
    private EncryptionService encryptionService;

    @Autowired
    private UhfConcentratorConfigurationService uhfConcentratorConfService;

    @Autowired
    private RestWebClient restWebClient;

    private LoggingHandler logger = new LoggingHandler(getClass());

    private String user;
    private String pass;
    private SslContext sslContext;

    private void storeEncryptedPassword() {
        // Stays empty if encryption throws, but the catch only logs, so the file is then left
        // alone.
        String encryptedPassword = "";

        try {
            encryptedPassword = encryptionService.encrypt(getPass());

            Map<String, String> changes = new HashMap<>();
            // Keys are the property prefixes to match, and values hold the replacement text: the
            // plain-password entry is given no value, and the encrypted entry receives the new
            // ciphertext. How matching lines are rewritten is up to Utils.replaceTextInFile.
            changes.put(Constants.PROPERTY_SYSTEM_USER_PASSWORD + "=", Constants.PROPERTY_SYSTEM_USER_PASSWORD + "=");
            changes.put(Constants.PROPERTY_SYSTEM_USER_ENCRYPED_PASSWORD + "=", Constants.PROPERTY_SYSTEM_USER_ENCRYPED_PASSWORD + "=" + encryptedPassword);

            Utils.replaceTextInFile(changes, Constants.APPLICATION_PROPERTIES_FILEPATH);

        } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            logger.error("Failed to encrypt the system user password!", e);
        }
    }

    public boolean checkStoredCredentials(){
        // With no user configured, nothing is set and no server call is made.
        if (property.systemUser == null) {
            return false;
        }
        setUser(property.systemUser);

        // A blank plain password means the encrypted property is the source. A decryption failure
        // ends the check with false, before any server call.
        if (property.password == null || property.password.isBlank()) {
            try {
                setPass(encryptionService.decrypt(property.encryptedPassword));
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException ex) {
                logger.error("Failed to check credentials from file!", ex);
                return false;
            }
        } else {
            // A plain password is used as given and then moved to the encrypted property, so later
            // starts take the decrypt branch.
            setPass(property.password);
            storeEncryptedPassword();
        }

        return testConnectionAndCredentials();
    }

    /**
     * Returns true only if the license-info call completes without throwing.
     */
    public boolean testConnectionAndCredentials(){
        try {
            uhfConcentratorConfService.testConnectionWithServerAndGetConcentratorLicenseInfo();
            logger.info("Tested Connection and validated credentials on ABSSolute servers succesfully.");
            return true;
        } catch (WebClientResponseException wce){
            // Error statuses get the status-specific hints from RestWebClient. Anything else, such
            // as a connect or read timeout, is only logged. The specific catch must come first.
            restWebClient.handleWebClientResponseException(wce);
        } catch (Exception we) {
            logger.error(we);
        }
        return false;
    }

    public void loadCertificatesFromDisk(){
        // Certificates are only loaded for HTTPS, matched without regard to case. Over HTTP
        // sslContext stays null, and RestWebClient builds unsecured clients.
        if("HTTPS".equalsIgnoreCase(property.urlProtocol)) {
            // The directory is resolved against the working directory. listFiles returns null when
            // it is missing or not a directory, and that case is handled like an empty directory.
            File[] certificateFiles = new File("absrest_certificates").listFiles();
            if (certificateFiles == null) {
                certificateFiles = new File[0];
            }
            List<Certificate> certificates = new ArrayList<Certificate>();

            for (File file : certificateFiles) {
                if(!file.isDirectory() && isCertificateFile(file.getName())) {
                    try (FileInputStream certificateStream = new FileInputStream(file)) {
                        // generateCertificate reads one certificate per stream, so a file holding
                        // several keeps only the first. A file that fails to parse is logged and
                        // skipped without stopping the loop.
                        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
                        certificates.add(certificate);
                    } catch (CertificateException | IOException ce) {
                       logger.error(ce);
                    }
                }
            }

            // No certificates leaves sslContext unset, so clients are built without the custom SSL
            // context.
            if(certificates.isEmpty()){
                logger.error("HTTPS is enabled for ABSRestServices but no certificate was successfully loaded!");
            } else {
                storeCertificatesInTrustManager(certificates);
                printInformationAboutLoadedCertificates(certificates);
            }
        }
    }

    private void printInformationAboutLoadedCertificates(List<Certificate> certificates){
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");
        int i = 0;

        this.logger.info("Successfully loaded " + certificates.size() + " certificate(s):");

        for (Certificate cert : certificates) {
            // The cast holds because every entry came from an X.509 CertificateFactory.
            X509Certificate xCert = (X509Certificate) cert;

            this.logger.info("Certificate #" + ++i + " Version: V" + xCert.getVersion());
            this.logger.info("" + xCert.getIssuerX500Principal());
            // Serial number in hexadecimal, for matching with certificate viewers.
            this.logger.info("Serial number: " + xCert.getSerialNumber().toString(16));
            this.logger.info("Signature algorithm: " + xCert.getSigAlgName());

            // Key size is the RSA modulus length or the DSA public value length in bits. Other key
            // types, such as EC, keep 0 and get no key line.
            int keySize = 0;
            PublicKey publicKey = xCert.getPublicKey();

            if (publicKey instanceof RSAPublicKey) {
                keySize = ((RSAPublicKey) publicKey).getModulus().bitLength();
            } else if (publicKey instanceof DSAPublicKey) {
                keySize = ((DSAPublicKey) publicKey).getY().bitLength();
            }
            if (keySize > 0) {
                this.logger.info("Public key algorithm: " + xCert.getPublicKey().getAlgorithm() + "[" + keySize + "]");
            }
            this.logger.info("Valid from " + dateFormatter.format(xCert.getNotBefore()) + " until " + dateFormatter.format(xCert.getNotAfter()));
            this.logger.info("---");
        }
    }

    private void storeCertificatesInTrustManager(List<Certificate> certificates){
        try{
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory keystore; entries cannot be added
            // before load.
            keyStore.load(null, null);
            int i = 0;

            for (Certificate cert : certificates) {
                // Aliases UHFConcentrator0, UHFConcentrator1 and so on are unique, so no
                // certificate overwrites another.
                keyStore.setCertificateEntry("UHFConcentrator" + (i++), cert);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust manager is built from this keystore alone, so the JDK default trusted
            // certificates are not included.
            trustManagerFactory.init(keyStore);

            // The builder's SSLException is an IOException and lands in the catch below. On any
            // failure sslContext keeps its previous value.
            setSslContext(SslContextBuilder.forClient().trustManager(trustManagerFactory).build());

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException ex){
            logger.error("ERROR occurred during certificate import process: ", ex);
        }
    }

    private boolean isCertificateFile(String fileName){
        // Matching is case-sensitive. Only .cer includes the dot, so crt and pem match any name
        // ending in those letters.
        return fileName.endsWith(".cer") || fileName.endsWith("crt") || fileName.endsWith("pem");
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public SslContext getSslContext() {
        // Read by RestWebClient.builder on every call to pick the secured or plain connector.
        return sslContext;
    }

    public void setSslContext(SslContext sslContext) {
        this.sslContext = sslContext;
    }
}
