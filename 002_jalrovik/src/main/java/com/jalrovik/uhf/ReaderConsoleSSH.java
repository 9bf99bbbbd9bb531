package com.jalrovik.uhf;

import com.jalrovik.log.Logger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.util.Properties;

/**
 * Offers the possibility to execute a command on the ImpinJ reader console via
 * SSH (22 TCP port)
 */
public class ReaderConsoleSSH {

    public static final int CLEARED_SUCCESFULLY = 0;
    public static final int LLRP_CONN_DOES_NOT_EXIST = 8;
    public static final int COULD_NOT_CLEAR_CONNECTION = -1;
    public static final String PASSWORD = "<READER_PASSWORD>";
    public static final String USER = "root";
    public static final String CLEAR_SESSION_COMMAND = "config rfid llrp connclose";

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
        try {
            JSch jsch = new JSch();
            int status = -1;
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            Session session = jsch.getSession(USER, ipAddress,
                    22);
            session.setConfig(config);
            session.setPassword(PASSWORD);

            session.connect();
            if (Logger.isDebugEnabled()) {
                Logger.debug("Connected to UHF reader Console SSH");
            }

            Channel channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(CLEAR_SESSION_COMMAND);
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err);
            InputStream in = channel.getInputStream();
            channel.connect();

            byte[] tmp = new byte[1024];
            while (true) {
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i < 0) {
                        break;
                    }
                    String response = new String(tmp, 0, i);
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("response from reader console "
                                + response);
                    }

                }
                status = channel.getExitStatus();
                if (channel.isClosed()) {
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("exit-status: " + channel.getExitStatus());
                    }
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            channel.disconnect();
            session.disconnect();
            if (Logger.isDebugEnabled()) {
                Logger.debug("channel / session disconnected");
            }
            return status;
        } catch (Exception e) {
            Logger.debug(e.getMessage());
            return -1;
        }
    }

}
