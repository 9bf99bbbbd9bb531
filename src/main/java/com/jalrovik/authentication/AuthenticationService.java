/*
 * Holds the system user's credentials for calls to the application server. checkStoredCredentials
 * reads the username from the properties, then takes the password either from the plain-text
 * property or by decrypting the stored encrypted one. A plain-text password is also encrypted and
 * written back to the properties file. Both paths end in testConnectionAndCredentials. The
 * username and password fields are shared state, set by that check or by the setters.
 */
package com.jalrovik.authentication;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestWebClient;
import com.jalrovik.util.Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

	@Autowired
	private ApplicationProperties property;
	@Autowired
	private EncryptionService encryptionService;
	@Autowired
	private RestWebClient restWebClient;

	private LoggingHandler logger = new LoggingHandler(getClass());
	private String username;
	private String password;

    /**
     * Encrypts the current password field, so setPassword must run first, as it does at the call
     * site.
     */
    private void storeEncryptedPassword() {
    	String encryptedPassword = "";
        try {
			encryptedPassword = encryptionService.encrypt(getPassword());
			// Flush the plain text password property from the properties file
	        Map<String, String> changes = new HashMap<>();
	        changes.put(Constants.PROPERTY_SYSTEM_USER_PASSWORD + "=", Constants.PROPERTY_SYSTEM_USER_PASSWORD + "=");
	        // Each map entry pairs the text to find with its replacement; here the new ciphertext
	        // is appended after the "=".
	        changes.put(Constants.PROPERTY_SYSTEM_USER_ENCRYPED_PASSWORD + "=", Constants.PROPERTY_SYSTEM_USER_ENCRYPED_PASSWORD + "=" + encryptedPassword);
	        Utils.replaceTextInFile(changes, Constants.APPLICATION_PROPERTIES_FILEPATH);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
			// On failure the file is left unchanged, but the in-memory password stays set and the
			// login test still runs.
			logger.error("Failed to encrypt the system user password!", e);
		}
    }

	public boolean checkStoredCredentials() {
		// Check if the system user credentials exist in the properties file
		if (property.systemUser == null) {
			// No server call is made when no username is configured.
			return false;
		} else {
			setUsername(property.systemUser);
			// Check if password in plain text exists in properties file
			// If so, encrypt it and store the encrypted value in the properties file
			if (property.password == null || property.password.isBlank()) {
				try {
					// A decryption failure returns false before any connection attempt.
					setPassword(encryptionService.decrypt(property.encryptedPassword));
				} catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException
						| IllegalBlockSizeException ex) {
					logger.error("Failed to check credentials from file!", ex);
					return false;
				}
			} else {
				setPassword(property.password);
				storeEncryptedPassword();
			}
		}
		// Reached by both password paths; its result becomes this method's result.
		return testConnectionAndCredentials();
	}

	/**
	 * Any exception counts as failure: it is passed to the client's handler, logged, and false is
	 * returned.
	 */
	public boolean testConnectionAndCredentials() {
		try {
		    // Test authentication using the test rest endpoint of the app server
			restWebClient.testConnectionAndDetails(username, password);
			logger.info("Tested Connection and validated credentials on ABSSolute servers succesfully.");
		    return true;
		} catch (Exception we) {
			restWebClient.handleException(we);
			logger.error(we);
			return false;
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
