/*
 * Stand-in for the application server (a server of the maker's, not to be had): answers the REST
 * calls the UHF concentrator makes, from the configuration file it is given (concentrator, plant,
 * workstations with their readers, regions, antennas, tag filters, its user and password, the
 * session lifetime and, for HTTPS, a key store). It checks Basic authentication against its own
 * user, keeps JSESSIONID sessions, counts batch ids, and prints the sessions, batches, scanned items
 * and reader statuses it receives. Usage: AppServerStandIn <configuration.json>; see the README.
 */
package standin.appserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServerStandIn {

    private static final String UHF_PATH = "/rest/uhfconcentrator/v1/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode configuration;
    private final Map<String, Long> sessionEnds = new ConcurrentHashMap<>();
    /**
     * Counted from the start time, so that a restarted stand-in gives no id twice.
     */
    private final AtomicLong batchIds = new AtomicLong(System.currentTimeMillis());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<Long, List<String>> registeredItems = new ConcurrentHashMap<>();
    private volatile long sessionLifetimeSeconds;
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    public AppServerStandIn(Path configurationFile) throws IOException {
        configuration = mapper.readTree(configurationFile.toFile());
        sessionLifetimeSeconds = configuration.path("sessionLifetimeSeconds").asLong(1800);
        port = configuration.path("port").asInt(0);
    }

    public static void main(String[] args) throws Exception {
        AppServerStandIn appServer = new AppServerStandIn(Paths.get(args[0]));
        appServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(appServer::stop));
    }

    /**
     * Started again after a stop, it listens on the same port.
     */
    public void start() throws Exception {
        InetSocketAddress address = new InetSocketAddress(configuration.path("hostname").asText("127.0.0.1"), port);
        String keyStore = configuration.path("keyStore").asText("");
        if (keyStore.isEmpty()) {
            server = HttpServer.create(address, 0);
        } else {
            char[] password = configuration.path("keyStorePassword").asText().toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
                store.load(in, password);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(store, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/" + configuration.path("contextPath").asText("absrest") + "/rest/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        print("listening on " + (keyStore.isEmpty() ? "http" : "https") + "://" + address.getHostString() + ":" + getPort()
                + "/" + configuration.path("contextPath").asText("absrest"));
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            print("stopped");
        }
    }

    public int getPort() {
        return port;
    }

    public void setSessionLifetimeSeconds(long sessionLifetimeSeconds) {
        this.sessionLifetimeSeconds = sessionLifetimeSeconds;
    }

    /**
     * What the server did, a line each: sessions opened and renewed, batches created and deleted,
     * items registered and reader statuses.
     */
    public List<String> getEvents() {
        return events;
    }

    /**
     * The item ids registered per workstation id.
     */
    public Map<Long, List<String>> getRegisteredItems() {
        return registeredItems;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JsonNode request = mapper.readTree(in.readAllBytes());
            if (!isAuthorized(exchange)) {
                send(exchange, 401, null);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String operation = path.substring(path.lastIndexOf('/') + 1);
            boolean testCall = path.endsWith("/rest/v1/testConnectionAndCredentials");
            String session = openOrRenewSession(exchange, testCall);
            if (testCall) {
                send(exchange, 200, message("Credentials valid, session " + session));
            } else if (path.contains(UHF_PATH)) {
                answer(exchange, operation, request);
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            print("error: " + e);
            send(exchange, 500, null);
        }
    }

    private void answer(HttpExchange exchange, String operation, JsonNode request) throws IOException {
        JsonNode concentrator = configuration.path("concentrator");
        switch (operation) {
            case "getUhfConcentratorConfiguration":
                if (!concentrator.path("concentratorCode").asText().equals(request.path("code").asText())) {
                    print("unknown concentrator " + request.path("code").asText());
                    send(exchange, 404, null);
                    return;
                }
                ObjectNode uhfConfiguration = mapper.createObjectNode();
                uhfConfiguration.set("uhfConfigurationEntity", concentrator);
                uhfConfiguration.set("workstationUhfReaderConfigurations", configuration.path("workstations"));
                uhfConfiguration.set("uhfRegions", configuration.path("uhfRegions"));
                uhfConfiguration.set("uhfTagFilters", configuration.path("uhfTagFilters"));
                uhfConfiguration.set("uhfAntennas", configuration.path("uhfAntennas"));
                send(exchange, 200, uhfConfiguration);
                return;
            case "getConcentratorLicenseExceedingInfo":
                if (!request.path("code").isNull() && !concentrator.path("plantCode").asText().equals(request.path("code").asText())) {
                    send(exchange, 404, null);
                    return;
                }
                int licensed = configuration.path("licensedReaders").asInt();
                int configured = configuration.path("workstations").size();
                ObjectNode licence = mapper.createObjectNode();
                licence.put("numberOfLicensedReaders", licensed);
                licence.put("numberOfConfiguredReaders", configured);
                licence.put("licenseExceeded", configured > licensed);
                send(exchange, 200, licence);
                return;
            case "getUhfTagFilterList":
                send(exchange, 200, mapper.createObjectNode().set("tagFilterList", configuration.path("uhfTagFilters")));
                return;
            case "createMultiReadScanBatch":
                long batchId = batchIds.incrementAndGet();
                event("batch " + batchId + " created for workstation " + request.path("workstationId").asLong());
                send(exchange, 200, mapper.createObjectNode().put("id", batchId));
                return;
            case "deleteMultiReadScanBatch":
                event("batch " + request.path("id").asLong() + " deleted");
                send(exchange, 200, message("Batch " + request.path("id").asLong() + " deleted"));
                return;
            case "registerScannedItems":
                long workstation = request.path("uhfDTO").path("workstationID").asLong();
                List<String> items = new ArrayList<>();
                request.path("uniqueItems").forEach(item -> items.add(item.path("idCode").asText()
                        + (item.path("containerTag").asBoolean() ? "(container)" : "")));
                registeredItems.computeIfAbsent(workstation, id -> Collections.synchronizedList(new ArrayList<>())).addAll(items);
                event("registered for workstation " + workstation + " in batch " + request.path("multiReadScanBatchId").asLong()
                        + " (antenna/sub-batch " + request.path("antennaNo").asInt() + "): " + items);
                send(exchange, 200, message(items.size() + " items registered"));
                return;
            case "updateStatusForUnattendedUhfReaderConfiguration":
                event("reader configurations " + request.path("uhfReaderConfigurationIds") + " status " + request.path("status").asInt());
                send(exchange, 200, message("Status updated"));
                return;
            default:
                send(exchange, 404, null);
        }
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((configuration.path("user").asText() + ":"
                + configuration.path("password").asText()).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /**
     * A request on a valid session keeps it, and the test call renews it; otherwise a new session
     * is opened.
     */
    private String openOrRenewSession(HttpExchange exchange, boolean renew) {
        String session = requestSession(exchange);
        Long end = session == null ? null : sessionEnds.get(session);
        boolean valid = end != null && end > System.currentTimeMillis();
        if (valid && !renew) {
            return session;
        }
        if (!valid) {
            session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        sessionEnds.put(session, System.currentTimeMillis() + sessionLifetimeSeconds * 1000);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Max-Age=" + sessionLifetimeSeconds + "; Path=/; HttpOnly");
        event("session " + session + (valid ? " renewed" : " opened") + ", valid " + sessionLifetimeSeconds + " s");
        return session;
    }

    private static String requestSession(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                List<HttpCookie> parsed = HttpCookie.parse(cookie.trim());
                if (!parsed.isEmpty() && "JSESSIONID".equals(parsed.get(0).getName())) {
                    return parsed.get(0).getValue();
                }
            }
        }
        return null;
    }

    private JsonNode message(String text) {
        return mapper.createObjectNode().put("message", text);
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void event(String text) {
        events.add(text);
        print(text);
    }

    private void print(String text) {
        System.out.println("[appserver] " + text);
    }
}
