package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrovik.cookie.CookieHandlerRunnable;
import com.jalrovik.restclient.RestWebClient;
import com.jalrovik.restclient.service.AuthenticationService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CookieRefreshJobTest extends ConcentratorContextTest {

    @Autowired
    private CookieHandlerRunnable cookieHandler;
    @Autowired
    private RestWebClient restWebClient;
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Copies the matching events while holding the events list's monitor, so the caller works on a
     * snapshot.
     */
    private static List<String> sessionEvents() {
        synchronized (appServer.getEvents()) {
            return appServer.getEvents().stream().filter(event -> event.startsWith("session ")).collect(Collectors.toList());
        }
    }

    private String openSessionValidFor(long seconds) {
        appServer.setSessionLifetimeSeconds(seconds);
        restWebClient.testConnectionAndDetails(authenticationService.getUser(), authenticationService.getPass());
        List<String> sessionEvents = sessionEvents();
        // The session id is the second word of the newest event, e.g. "abc" from "session abc
        // opened, valid 30 s".
        return sessionEvents.get(sessionEvents.size() - 1).split(" ")[1];
    }

    /**
     * The session events of the server while the handler runs.
     */
    private List<String> runHandler() {
        // Counting first and taking the tail afterwards leaves only the events caused by this run.
        int before = sessionEvents().size();
        cookieHandler.run();
        List<String> sessionEvents = sessionEvents();
        return sessionEvents.subList(before, sessionEvents.size());
    }

    @AfterEach
    void restoreSessionLifetime() {
        appServer.setSessionLifetimeSeconds(1800);
    }

    @Test
    void sessionEndingWithinAHandlerPeriodIsRenewed() {
        String session = openSessionValidFor(30);

        assertThat(runHandler()).containsExactly("session " + session + " renewed, valid 30 s");
    }

    @Test
    void sessionValidBeyondAHandlerPeriodIsLeftAsItIs() {
        openSessionValidFor(3600);

        assertThat(runHandler()).isEmpty();
    }

    @Test
    void endedSessionIsOpenedAgainWithTheStoredCredentials() throws Exception {
        String session = openSessionValidFor(1);
        // 1.2 s is past the 1 s lifetime, so the server has ended the session.
        Thread.sleep(1200);

        // A call made meanwhile by the concentrator opens the new session first; the handler then
        // renews that one.
        assertThat(runHandler()).singleElement().asString().startsWith("session ").doesNotContain(session);
    }
}
