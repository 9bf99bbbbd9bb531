package com.jalrovik.util;

import absgroup.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import absgroup.exceptions.ServerArchipelException;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.http.java.UhfConsoleHeaderInfo;
import com.jalrovik.log.Logger;
import com.jalrovik.proxy.ProxyUhfAppServer;

/**
 * Periodic task that refreshes the console header's concentrator licence info from the server.
 */
public class LicenseCheckerRunnable implements Runnable {

    @Override
    public void run() {
        try {
            // When the server connection is down, nothing is fetched and the header keeps its last
            // licence info.
            if (ProxyUhfAppServer.getInstance().isConnectionUpAndRunning()) {
                LicenseCheckerUHFConcentratorDTO licenceInfo = ProxyUhfAppServer.getInstance().getUhfMgr().
                        getConcentratorLicenseExceedingInfo(Utils.createUhfDTO(null), LocalDatabaseHandler.getInstance().getGeneralConfiguration().getPlantCode());
                UhfConsoleHeaderInfo.getInstance().setLicenseConcentratorInfo(licenceInfo);
            }
        } catch (ServerArchipelException e) {
            // Only server errors are caught; they are logged, so the run ends quietly.
            Logger.log(e);
        }
    }

}
