/*
 * Builds the WebClient instances that services use to call the REST server, and holds the session
 * cookie they share. Each builder() call assembles a new client from ApplicationProperties (base
 * URL, timeouts), the credentials and optional SSL context held by AuthenticationService, and the
 * current cookie. These values must therefore be set before a client is built if they are to apply
 * to it. Responses feed new cookies back through storeCookie, and the connection test also passes
 * the session lifetime to CookieManager. Error responses are turned into log hints by
 * handleWebClientResponseException.
 */
package com.jalrovik.restclient;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.cookie.CookieManager;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.service.AuthenticationService;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.HttpCookie;
import java.util.Base64;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.netty.http.client.HttpClient;
import reactor.netty.tcp.TcpClient;

@Service
public class RestWebClient {

    @Autowired
    private ApplicationProperties property;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private CookieManager cookieManager;

    /**
     * Bare name=value session cookie, for example JSESSIONID=abc. It stays null until a response
     * carries a JSESSIONID cookie, and until then no Cookie header is sent.
     */
    private String cookie;
    private LoggingHandler logger = new LoggingHandler(getClass());

    public String getBaseWebServiceURL(){
        return property.urlProtocol + "://" + property.applicationServerHostname + ":" + property.applicationServerPort + "/" + property.wsDeployContext;
    }

    @Bean
    public WebClient builder(){

        // Without an SSL context (plain HTTP, or no certificate loaded), the connector uses the
        // default TCP client with only the timeouts added.
        if(authenticationService == null || authenticationService.getSslContext() == null) {
            return WebClient
                    .builder()
                    .baseUrl(getBaseWebServiceURL())
                    .clientConnector(new ReactorClientHttpConnector(HttpClient.from(getTcpHttpClientWithTimeouts())))
                    .defaultHeaders(getHttpHeadersConsumer())
                    .build();
        }

        return WebClient
                .builder()
                .baseUrl(getBaseWebServiceURL())
                .clientConnector(new ReactorClientHttpConnector(HttpClient.from(getTcpHttpClientWithTimeouts().secure(sslSpec -> sslSpec.sslContext(authenticationService.getSslContext())))))
                .defaultHeaders(getHttpHeadersConsumer())
                .build();
    }

    @Bean
    private TcpClient getTcpHttpClientWithTimeouts(){

        // requestTimeout is in seconds: the connect option takes milliseconds, hence the factor
        // 1000, while the read and write handlers take seconds. A value of 30 gives 30000 ms to
        // connect and 30 s idle per read or write.
        int httpTimeout = property.requestTimeout;

        return TcpClient
                .create()
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, httpTimeout * 1000)
                .doOnConnected(connection ->
                        connection.addHandlerLast(new ReadTimeoutHandler(httpTimeout)).addHandlerLast(new WriteTimeoutHandler(httpTimeout)));
    }

    private Consumer<HttpHeaders> getHttpHeadersConsumer(){
        // Credentials are read once here, so setUser and setPass must already have run. User a and
        // password b give a:b, encoded as YTpi, and the header becomes Basic YTpi.
        String plainCreds = authenticationService.getUser() + ":" +  authenticationService.getPass();
        String base64Creds = new String(Base64.getEncoder().encode(plainCreds.getBytes()));

        return httpHeaders -> {
            httpHeaders.add("Accept", "*/*");
            httpHeaders.add("Authorization", "Basic " + base64Creds);
            httpHeaders.add("User-Agent", "UHFConcentratorApp");

            // The cookie field is read as soon as the builder applies this consumer, which happens
            // inside builder().
            if(cookie != null){
                httpHeaders.add("Cookie", cookie);
            }
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        };
    }

    public void handleWebClientResponseException(WebClientResponseException wce){
        // Maps the three statuses with a known cause to a hint; any other status is logged with
        // its code.
        if (wce.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
            logger.error("Check connection between ABSSolute REST Services and ABSSolute Server. Check ABSSolute server to be up and running. ", wce);
        } else if (wce.getStatusCode() == HttpStatus.NOT_FOUND) {
            logger.error("URL requested not found. Check for correct URL/Rest API or web service is deployed correctly. Check ABSSolute REST services, ABSSolute server to be up and running. ", wce);
        } else if (wce.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            logger.error("Request is not authorized. Check for valid and active ABSSolute credentials. ", wce);
        } else {
            logger.error("There is a HTTP error wehn calling REST web services:" + wce.getStatusCode(), wce);
        }
        // Logs the exception a second time, in every branch.
        logger.error(wce);
    }

    public void storeCookie(String cookie){
        // Null values and cookies without JSESSIONID are ignored, so the previously stored session
        // cookie stays in use.
        if(cookie != null && cookie.contains("JSESSIONID")) {
            // keep only the name=value part, without the cookie attributes
            int separatorIndex = cookie.indexOf(';');
            // JSESSIONID=abc; Path=/; HttpOnly is stored as JSESSIONID=abc; a value without a
            // semicolon is stored whole.
            this.cookie = separatorIndex >= 0 ? cookie.substring(0, separatorIndex) : cookie;
        }
    }

    /**
     * Opens a session with the given credentials. Throws when the server cannot be reached or
     * refuses them.
     */
    public void testConnectionAndDetails(String user, String password) {
        logger.debug("REST call started URI " + RestApiOperation.TESTCONNECTIONANDCREDENTIALS.getUrl() + " for " + user);
        // The Authorization header set here replaces the default Basic header built from the
        // stored credentials, for this request only.
        testConnectionAndKeepSession(httpHeaders -> httpHeaders.setBasicAuth(user, password));
    }

    /**
     * Renews the current session: the same call, made on the session cookie.
     */
    public void refreshToken() {
        logger.debug("REST call started URI " + RestApiOperation.TESTCONNECTIONANDCREDENTIALS.getUrl() + " on the current session");
        // Sends no extra headers, so the stored credentials and the current cookie are what the
        // server sees.
        testConnectionAndKeepSession(httpHeaders -> { });
    }

    private void testConnectionAndKeepSession(Consumer<HttpHeaders> requestHeaders) {
        // retrieve() raises WebClientResponseException on 4xx and 5xx statuses, and block()
        // rethrows it to the caller. On success only the headers are kept.
        HttpHeaders responseHeaders = builder().post().uri(RestApiOperation.TESTCONNECTIONANDCREDENTIALS.getUrl())
                .headers(requestHeaders)
                .retrieve()
                .toBodilessEntity()
                .block()
                .getHeaders();
        // Only the first Set-Cookie header is read.
        String sessionCookie = responseHeaders.getFirst(HttpHeaders.SET_COOKIE);
        storeCookie(sessionCookie);
        if (sessionCookie != null && sessionCookie.contains("JSESSIONID")) {
            // HttpCookie.parse turns Max-Age (or Expires) into seconds, so JSESSIONID=abc;
            // Max-Age=1800 gives 1800. A cookie with neither attribute gives -1.
            long lifetimeSeconds = HttpCookie.parse(sessionCookie).get(0).getMaxAge();
            cookieManager.setSessionLifetime(lifetimeSeconds);
            logger.info("Session with the server valid for " + lifetimeSeconds + " seconds");
        }
    }
}
