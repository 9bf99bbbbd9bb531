/*
 * Runnable Spring component that keeps the REST client's session valid. When the auth token is
 * about to expire or has expired, it refreshes the token if the refresh token is still valid;
 * otherwise it logs in again with the stored user and password.
 */
package com.jalrovik.cookie;

import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestWebClient;
import com.jalrovik.restclient.service.AuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CookieHandlerRunnable implements Runnable {

	@Autowired
	private CookieManager cookieManager;

	@Autowired
	private RestWebClient restWebClient;

	@Autowired
	private AuthenticationService authenticationService;

	private LoggingHandler logger = new LoggingHandler(this.getClass());

	@Override
	public void run() {
		if (cookieManager.isAuthTokenAboutToExpireOrExpired()) {
			// A live refresh token avoids a full login; a fresh auth token means nothing happens.
			if (!cookieManager.isRefreshTokenExpired()) {
				logger.info("Authentication token has expired, refreshing token...");
				restWebClient.refreshToken();
			} else {
				logger.info("Refresh token has expired, authenticating...");
				restWebClient.testConnectionAndDetails(this.authenticationService.getUser(),
						this.authenticationService.getPass());
			}
		}
	}
}
