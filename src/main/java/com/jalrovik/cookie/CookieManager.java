package com.jalrovik.cookie;

import org.springframework.stereotype.Component;

/**
 * Keeps when the server session ends, as the server gave it with the session cookie, and tells the
 * cookie handler whether the session must be renewed or opened again.
 */
@Component
public class CookieManager {

    /**
     * The cookie handler runs this often; a session that ends within one period is renewed.
     */
    public static final long COOKIE_HANDLER_PERIOD_SECONDS = 60;

    private static final long NO_SESSION = -1;

    /**
     * Epoch milliseconds at which the session ends.
     */
    private volatile long sessionEnd = NO_SESSION;

    /**
     * A negative lifetime means the server gave none, which counts as no session.
     */
    public void setSessionLifetime(long lifetimeSeconds) {
        sessionEnd = lifetimeSeconds < 0 ? NO_SESSION : System.currentTimeMillis() + lifetimeSeconds * 1000;
    }

    public boolean isAuthTokenAboutToExpireOrExpired() {
        return sessionEnd == NO_SESSION || sessionEnd - System.currentTimeMillis() <= COOKIE_HANDLER_PERIOD_SECONDS * 1000;
    }

    public boolean isRefreshTokenExpired() {
        return sessionEnd == NO_SESSION || sessionEnd <= System.currentTimeMillis();
    }
}
