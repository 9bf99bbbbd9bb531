/*
 * Runs one console command per call on a reader: opens a password SSH session on port 22, runs the
 * command on an exec channel, polls its output once a second until the channel closes, and returns
 * the text and exit status in a DTO. The account is read from the application properties file on
 * every call. Host keys come from a known-hosts file that takes a reader's key on first contact
 * and checks it afterwards. clearReaderSession reuses this path for the connection-close command,
 * and no connection outlives a call.
 */
package com.jalrovik.uhf;

import com.jalrovik.constants.Constants;
import com.jalrovik.dto.DTOReaderConsoleSSHResponse;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.util.SocketUtils;

/**
 * Runs console commands on a reader over SSH and returns the output and exit status.
 */
public class ReaderConsoleSSH {
    /**
     * Status values compared with executeCommand's status; the two -1 constants equal the value
     * set before connecting, so they cannot be told apart.
     */
    public static final int CLEARED_SUCCESFULLY = 0;
    public static final int LLRP_CONN_DOES_NOT_EXIST = 8;
    public static final int EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH = -1;
    public static final int COULD_NOT_CLEAR_CONNECTION = -1;


    // The console account is read from these settings of the application properties.
    public static final String PASSWORD_PROPERTY = "abs.reader.console.password";
    public static final String USER_PROPERTY = "abs.reader.console.username";
    // Each reader's host key is recorded here at the first connection and must match afterwards.
    public static final String KNOWN_HOSTS_FILEPATH = Constants.CONFIG_FOLDER + File.separator + "known_hosts";
    public static final String CLEAR_SESSION_COMMAND = "config rfid llrp connclose";
    public static final String SHOW_SYSTEM_PLATFORM = "show system platform";
    public static final String SHOW_RFID_LLRP_CONFIG = "show rfid llrp config";
    public static final String SHOW_RFID_LLRP_CAPABILITIES = "show rfid llrp capabilities";
    public static final String REBOOT = "reboot";

    public static final String UPTIME_SECONDS = "UptimeSeconds";
    public static final String LLRP_CONFIG = "LLRPConfig";
    public static final String XML_HEADER = "<?xml version=\"1.0\"?>";
    /**
     * Compared, ignoring case, with the whole exception message to decide whether to log the
     * free-port diagnostic.
     */
    public static final String NO_BUFFER_SPACE_AVAILABLE = "No buffer space available";
    private static LoggingHandler logger = new LoggingHandler(ReaderConsoleSSH.class);

    private ReaderConsoleSSH() {
    }

    /**
     * Never throws: exceptions are logged, and the DTO is returned with whatever message and
     * status it holds at that point.
     */
    public static DTOReaderConsoleSSHResponse executeCommand(String ipAddress, String command) {
        DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = new DTOReaderConsoleSSHResponse();
        Session session = null;
        Channel channel = null;
        try {
            JSch jsch = new JSch();
            // Preset to -1 so a failure before the first poll returns it; a later failure keeps
            // the last polled status, which JSch reports as -1 until the remote exit status
            // arrives.
            dtoReaderConsoleSSHResponse.setStatus(ReaderConsoleSSH.EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH);
            Properties config = new Properties();
            // Creates the known-hosts file if it is absent and leaves an existing one untouched; a
            // missing config folder makes this throw IOException, which ends in the -1 status.
            new File(KNOWN_HOSTS_FILEPATH).createNewFile();
            jsch.setKnownHosts(KNOWN_HOSTS_FILEPATH);
            // With no key recorded for this address, checking is off, so JSch accepts and stores
            // the reader's key; once a key exists, a different key makes connect fail.
            config.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(ipAddress, null).length == 0 ? "no" : "yes");
            session = jsch.getSession(Utils.retrievePropertyFromConfigurationFile(Constants.APPLICATION_PROPERTIES_FILEPATH, ReaderConsoleSSH.USER_PROPERTY), ipAddress, 22);
            session.setConfig(config);
            session.setPassword(Utils.retrievePropertyFromConfigurationFile(Constants.APPLICATION_PROPERTIES_FILEPATH, ReaderConsoleSSH.PASSWORD_PROPERTY));
            // A rejected host key, a rejected login or an unreachable reader throws JSchException
            // here, before any output is read.
            session.connect();
            logger.debug("SSH session established from UHFConcentrator");
            logger.debug("Executing command: " + command);
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err);
            // The stream must be taken before channel.connect(), or output that arrives during
            // connect can be lost.
            InputStream in = channel.getInputStream();
            channel.connect();
            byte[] tmp = new byte[1024];
            StringBuilder response = new StringBuilder();
            // Polls rather than blocking on read: each pass drains the buffered bytes, records the
            // text and status so far, and stops only after it sees the channel closed.
            while (true) {
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i >= 0) {
                        response.append(new String(tmp, 0, i));
                    } else {
                        break;
                    }
                }
                dtoReaderConsoleSSHResponse.setMessage(response.toString());
                logger.debug("SSH command response from reader to UHFConcentrator " + dtoReaderConsoleSSHResponse.getMessage());
                // While the command runs this is -1; after the close it holds the command's exit
                // code.
                dtoReaderConsoleSSHResponse.setStatus(channel.getExitStatus());
                if (channel.isClosed()) {
                    logger.debug("SSH channel closed with exit-status: " + channel.getExitStatus());
                    break;
                }
                sleep1sec();
            }
        } catch (Exception e) {
            // Only a logged diagnostic; it does not change the returned status.
            if (NO_BUFFER_SPACE_AVAILABLE.equalsIgnoreCase(e.getMessage())) {
                checkAvailableTcpPort();
            }
            logger.error(e);
        } finally {
            // Channel before session; each helper swallows its own exception, so a failed channel
            // close still lets the session close.
            closeChannelGracefully(channel);
            closeSessionGracefully(session);
        }
        return dtoReaderConsoleSSHResponse;
    }

    /**
     * Method which clears an already established (stuck) llrp connection with
     * the reader. <br/>
     * Used for recovering from network error (disconnect-reconnect)
     *
     * @param ipAddress
     *            - ip address of the reader that needs to be reset
     * @return return code from the executed command
     */
    public static int clearReaderSession(String ipAddress) {
        // -1 when the SSH connection fails, otherwise the exit status reported by the reader.
        return executeCommand(ipAddress, CLEAR_SESSION_COMMAND).getStatus();
    }


    private static void checkAvailableTcpPort() {
        try {
            // Spring picks a random free port from its range and throws IllegalStateException when
            // none is found; the port is only logged, never used.
            int availableTcpPort = SocketUtils.findAvailableTcpPort();
            logger.info("The following TCP port is available on the system: " + availableTcpPort);
        } catch (IllegalStateException ise) {
            logger.error("No available port could be found on the system");
        } catch (Exception e) {
            logger.error("An exception occurred while trying to determine the available port: " + e + " / " + e.getMessage());
        }
    }


    private static void closeChannelGracefully(Channel channel) {
        try {
            if (channel != null) {
                channel.disconnect();
                logger.debug("SSH channel disconnected");
            }
        } catch (Exception e) {
            logger.error("SSH channel could not be disconnected: " + e + " / " + e.getMessage());
        }
    }

    private static void closeSessionGracefully(Session session) {
        try {
            if (session != null) {
                session.disconnect();
                logger.debug("SSH session disconnected");
            }
        } catch (Exception e) {
            logger.error("SSH session could not be disconnected: " + e + " / " + e.getMessage());
        }
    }

    private static void sleep1sec() {
        try {
            Thread.sleep(1000);
        } catch (Exception ee) {
            // Sets the interrupt flag again after sleep cleared it; the polling loop does not
            // check the flag and keeps going.
            Thread.currentThread().interrupt();
        }
    }
}
