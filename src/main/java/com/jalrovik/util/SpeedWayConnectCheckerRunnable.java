/*
 * Scans each UHF reader the server manager knows of and stores the IP of the first one that
 * accepts a TCP connection on port 443 in the console header, with a logged warning.
 */
package com.jalrovik.util;

import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.log.Logger;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.UhfServerManager;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

public class SpeedWayConnectCheckerRunnable implements Runnable
{
    public SpeedWayConnectCheckerRunnable() {
    }

    @Override
    public void run() {
        List<MultiReader> multiReaders = UhfServerManager.getInstance().getMultiReaders();
        // Cleared first, so a reader found on an earlier run does not stay recorded when none
        // answers now.
        UhfConsoleHeaderInfo.getInstance().setSpeedWayConnectReaderIp(null);
        for (MultiReader mr : multiReaders) {
            if (hasSpeedWayConnect(mr.getIpAddress())) {
                UhfConsoleHeaderInfo.getInstance().setSpeedWayConnectReaderIp(mr.getIpAddress());
                Logger.warning("Detected SpeedWayConnect software on UHF Reader " + mr.getIpAddress() + " !");
                // Stops at the first match, so only one reader IP is kept.
                break;
            }
        }
    }

    // SpeedWayConnect is assumed to be running if the reader accepts connections on port 443
    private boolean hasSpeedWayConnect(String readerIP)
    {
        try 
        {
            // The constructor connects at once with no timeout set, so an unreachable reader can
            // block this run.
            Socket socket = new Socket(readerIP, 443);
            socket.close();
            return true;
        }
        catch (IOException ex) 
        {
            // Refused connections, unknown hosts and other I/O failures all count as not running.
            return false;
        }
    }

}
