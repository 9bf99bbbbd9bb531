/*
 * Stand-in for a UHF reader (a device): an LLRP reader on one address and port that reports the
 * tag ids it is given as RO_ACCESS_REPORTs and prints every GPO (light) write it receives, an SSH
 * console on port 22 of the same address that answers the reader console commands the concentrator
 * runs, and, when asked for, a listener on port 443 as a reader running SpeedWayConnect has. Its
 * console account is console.user/console.password of its settings; its SSH host key is kept in
 * hostkey-<ip>.ser beside the tags file (or in the working directory), so it stays across restarts.
 * Usage: ReaderStandIn <settings.properties> <ip> <llrp port> [tags file]; see the README.
 */
package standin.reader;

import com.jalrovik.uhf.ReaderConsoleSSH;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.DISABLE_ROSPEC;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AntennaID;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.generated.parameters.UTCTimestamp;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.BitArray_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedLong_DATETIME;
import org.llrp.ltk.types.UnsignedShort;

public class ReaderStandIn {

    private static final String[] LIGHTS = {"", "red", "yellow", "green"};

    private final String ip;
    private final int llrpPort;
    private final Properties settings;
    private final Path tagsFile;
    private volatile List<String> tags = Collections.emptyList();
    private volatile boolean held;
    private volatile boolean reporting;
    private volatile IoSession clientSession;
    private final List<String> consoleCommands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> gpoWrites = Collections.synchronizedList(new ArrayList<>());

    private SocketAcceptor acceptor;
    private SshServer sshServer;
    private ServerSocket speedwayConnectListener;
    private ScheduledExecutorService reportExecutor;

    /**
     * @param settings the console answers (model.name, firmware.version, software.version,
     *            serial.number, fpga.version, pcba.version), the console account (console.user,
     *            console.password), ssh.port (22 by default),
     *            speedwayconnect (true for a listener on 443) and report.period.ms
     * @param tagsFile the file whose lines are the tag ids reported, read again for each report;
     *            null to give the ids with setTags
     */
    public ReaderStandIn(String ip, int llrpPort, Properties settings, Path tagsFile) {
        this.ip = ip;
        this.llrpPort = llrpPort;
        this.settings = settings;
        this.tagsFile = tagsFile;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        ReaderStandIn reader = new ReaderStandIn(args[1], Integer.parseInt(args[2]), settings,
                args.length > 3 ? Paths.get(args[3]) : null);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(reader::stop));
    }

    public void start() throws IOException {
        acceptor = new SocketAcceptor();
        SocketAcceptorConfig config = new SocketAcceptorConfig();
        config.setReuseAddress(true);
        config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LLRPProtocolCodecFactory(1)));
        acceptor.bind(new InetSocketAddress(ip, llrpPort), new LlrpHandler(), config);

        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(ip);
        sshServer.setPort(Integer.parseInt(settings.getProperty("ssh.port", "22")));
        Path keyFolder = tagsFile != null ? tagsFile.toAbsolutePath().getParent() : Paths.get("");
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyFolder.resolve("hostkey-" + ip + ".ser")));
        sshServer.setPasswordAuthenticator((user, password, session) ->
                user.equals(settings.getProperty("console.user")) && password.equals(settings.getProperty("console.password")));
        sshServer.setCommandFactory((channel, command) -> new ConsoleCommand(command));
        sshServer.start();

        if (Boolean.parseBoolean(settings.getProperty("speedwayconnect", "false"))) {
            speedwayConnectListener = new ServerSocket();
            speedwayConnectListener.bind(new InetSocketAddress(ip, 443));
            Thread listener = new Thread(this::acceptSpeedwayConnections, "speedwayconnect-" + ip);
            listener.setDaemon(true);
            listener.start();
        }

        long reportPeriod = Long.parseLong(settings.getProperty("report.period.ms", "1000"));
        reportExecutor = Executors.newSingleThreadScheduledExecutor();
        reportExecutor.scheduleAtFixedRate(this::report, reportPeriod, reportPeriod, TimeUnit.MILLISECONDS);
        print("LLRP on " + ip + ":" + llrpPort + ", console on " + ip + ":" + sshServer.getPort()
                + (speedwayConnectListener != null ? ", SpeedWayConnect on " + ip + ":443" : ""));
    }

    public void stop() {
        if (reportExecutor != null) {
            reportExecutor.shutdownNow();
        }
        IoSession session = clientSession;
        if (session != null) {
            session.close();
        }
        if (acceptor != null) {
            acceptor.unbindAll();
        }
        try {
            if (sshServer != null) {
                sshServer.stop(true);
            }
            if (speedwayConnectListener != null) {
                speedwayConnectListener.close();
            }
        } catch (IOException e) {
            print("stop: " + e);
        }
        print("stopped");
    }

    public void setTags(List<String> tags) {
        this.tags = new ArrayList<>(tags);
    }

    /**
     * While held, the LLRP side answers nothing, as a reader whose LLRP service hangs; the console
     * still answers. A file named by the setting llrp.hold.file holds it too while it exists.
     */
    public void setHeld(boolean held) {
        this.held = held;
    }

    public List<String> getConsoleCommands() {
        return consoleCommands;
    }

    public List<String> getGpoWrites() {
        return gpoWrites;
    }

    private boolean isHeld() {
        String holdFile = settings.getProperty("llrp.hold.file");
        return held || (holdFile != null && Files.exists(Paths.get(holdFile)));
    }

    private List<String> currentTags() {
        if (tagsFile == null) {
            return tags;
        }
        try {
            return Files.readAllLines(tagsFile, StandardCharsets.UTF_8).stream().map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#")).collect(Collectors.toList());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Reports go out on a fixed timer once START_ROSPEC has arrived, and stop after STOP_ROSPEC or
     * DISABLE_ROSPEC. Each tag carries only its EPC and antenna 1, and an empty report is not
     * sent. A real LLRP reader reports as its ROSpec's report spec and triggers say, with the
     * fields that spec enables, whatever was configured.
     */
    private void report() {
        IoSession session = clientSession;
        if (!reporting || session == null || isHeld()) {
            return;
        }
        RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
        for (String tag : currentTags()) {
            EPCData epcData = new EPCData();
            epcData.setEPC(new BitArray_HEX(tag));
            TagReportData tagReportData = new TagReportData();
            tagReportData.setEPCParameter(epcData);
            AntennaID antennaID = new AntennaID();
            antennaID.setAntennaID(new UnsignedShort(1));
            tagReportData.setAntennaID(antennaID);
            report.addToTagReportDataList(tagReportData);
        }
        if (!report.getTagReportDataList().isEmpty()) {
            session.write(report);
        }
    }

    private void acceptSpeedwayConnections() {
        while (!speedwayConnectListener.isClosed()) {
            try (Socket socket = speedwayConnectListener.accept()) {
                print("SpeedWayConnect connection from " + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void print(String message) {
        System.out.println("[reader " + ip + "] " + message);
    }

    private static READER_EVENT_NOTIFICATION connectionAttemptEvent(int status) {
        ConnectionAttemptEvent event = new ConnectionAttemptEvent();
        event.setStatus(new ConnectionAttemptStatusType(status));
        UTCTimestamp timestamp = new UTCTimestamp();
        timestamp.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
        ReaderEventNotificationData data = new ReaderEventNotificationData();
        data.setTimestamp(timestamp);
        data.setConnectionAttemptEvent(event);
        READER_EVENT_NOTIFICATION notification = new READER_EVENT_NOTIFICATION();
        notification.setReaderEventNotificationData(data);
        return notification;
    }

    /**
     * One client at a time, as on a reader: a second connection is refused while the first is
     * open, until it closes or the console closes it.
     */
    private class LlrpHandler extends IoHandlerAdapter {

        @Override
        public void sessionOpened(IoSession session) {
            if (isHeld()) {
                return;
            }
            if (clientSession != null && clientSession.isConnected()) {
                print("connection refused: a client is connected already");
                session.write(connectionAttemptEvent(ConnectionAttemptStatusType.Failed_A_Client_Initiated_Connection_Already_Exists));
                session.close();
                return;
            }
            clientSession = session;
            session.write(connectionAttemptEvent(ConnectionAttemptStatusType.Success));
            print("client connected from " + session.getRemoteAddress());
        }

        @Override
        public void sessionClosed(IoSession session) {
            if (session == clientSession) {
                clientSession = null;
                reporting = false;
                print("client disconnected");
            }
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            session.close();
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            if (isHeld() || session != clientSession || !(message instanceof LLRPMessage)) {
                return;
            }
            LLRPMessage request = (LLRPMessage) message;
            // Only the GPO writes of SET_READER_CONFIG are acted on; every other setting in it is
            // ignored. No ROSpec sent by ADD_ROSPEC is kept, so START_ROSPEC reports from the tags
            // list whatever the ROSpec held.
            if (request instanceof SET_READER_CONFIG) {
                for (GPOWriteData write : ((SET_READER_CONFIG) request).getGPOWriteDataList()) {
                    int port = write.getGPOPortNumber().intValue();
                    String light = "GPO " + port + (port < LIGHTS.length ? " (" + LIGHTS[port] + ")" : "")
                            + (write.getGPOData().toBoolean() ? " on" : " off");
                    gpoWrites.add(light);
                    print(light);
                }
            } else if (request instanceof START_ROSPEC) {
                reporting = true;
            } else if (request instanceof STOP_ROSPEC || request instanceof DISABLE_ROSPEC) {
                reporting = false;
            }
            // Every request that has a response type gets M_Success, whatever it contains. A real
            // LLRP reader checks the request and answers with an error status when it is invalid,
            // for instance a START_ROSPEC for a ROSpec id it does not hold.
            if (request.getResponseType().isEmpty()) {
                return;
            }
            LLRPMessage response = (LLRPMessage) Class.forName("org.llrp.ltk.generated.messages." + request.getResponseType())
                    .getDeclaredConstructor().newInstance();
            LLRPStatus status = new LLRPStatus();
            status.setStatusCode(new StatusCode(StatusCode.M_Success));
            status.setErrorDescription(new UTF8String_UTF_8(""));
            response.getClass().getMethod("setLLRPStatus", LLRPStatus.class).invoke(response, status);
            response.setMessageID(request.getMessageID());
            session.write(response);
            if (request instanceof CLOSE_CONNECTION) {
                session.close();
            }
        }
    }

    /**
     * A console command: the capabilities (XML header and document with the detailed version from
     * the settings) and the closing of the LLRP client session.
     */
    private class ConsoleCommand implements Command {

        private final String command;
        private OutputStream out;
        private ExitCallback exitCallback;

        ConsoleCommand(String command) {
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            consoleCommands.add(command);
            print("console: " + command);
            int status = 0;
            String answer;
            if (ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES.equals(command)) {
                answer = "Status='0,Success'\n" + ReaderConsoleSSH.XML_HEADER + "\n<GET_READER_CAPABILITIES_RESPONSE>"
                        + "<ImpinjDetailedVersion>"
                        + element("ModelName", "model.name") + element("SerialNumber", "serial.number")
                        + element("SoftwareVersion", "software.version") + element("FirmwareVersion", "firmware.version")
                        + element("FPGAVersion", "fpga.version") + element("PCBAVersion", "pcba.version")
                        + "</ImpinjDetailedVersion></GET_READER_CAPABILITIES_RESPONSE>\n";
            } else if (ReaderConsoleSSH.CLEAR_SESSION_COMMAND.equals(command)) {
                IoSession session = clientSession;
                if (session != null) {
                    session.close();
                    answer = "Status='0,Success'\n";
                } else {
                    status = ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST;
                    answer = "Status='8,No LLRP connection'\n";
                }
            } else {
                status = 1;
                answer = "Status='1,Error' unknown command\n";
            }
            out.write(answer.getBytes(StandardCharsets.UTF_8));
            out.flush();
            exitCallback.onExit(status);
        }

        private String element(String name, String setting) {
            return "<" + name + ">" + settings.getProperty(setting, "") + "</" + name + ">";
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.exitCallback = callback;
        }
    }
}
