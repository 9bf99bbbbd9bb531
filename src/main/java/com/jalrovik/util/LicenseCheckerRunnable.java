package com.jalrovik.util;

import com.jalrovik.dto.LicenseCheckerUHFConcentratorDTO;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.log.Logger;
import com.jalrovik.uhf.UhfServerManager;

/**
 * Periodic task that refreshes the console header's concentrator licence info from the server. The
 * call also checks the connection: a failed call switches the manager offline, a successful one
 * after being offline switches it online again.
 */
public class LicenseCheckerRunnable implements Runnable {

    @Override
    public void run() {
        try {
            LicenseCheckerUHFConcentratorDTO licenceInfo = UhfServerManager.getInstance().getUhfConcentratorConfigurationService()
                    .testConnectionWithServerAndGetConcentratorLicenseInfo();
            UhfConsoleHeaderInfo.getInstance().setLicenseConcentratorInfo(licenceInfo);
            if (UhfServerManager.getInstance().isOffline()) {
                UhfServerManager.getInstance().connectionEstablished(true);
            }
        } catch (RuntimeException e) {
            // When the server connection is down, the header keeps its last licence info.
            Logger.log(e);
            if (!UhfServerManager.getInstance().isOffline()) {
                UhfServerManager.getInstance().connectionDropped();
            }
        }
    }

}
