package com.jalrovik.http;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.LicenseCheckerUHFConcentratorDTO;
import com.jalrovik.entities.ConfigurationEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the console header shows: the concentrator and its plant, the status of each reader, the
 * licence figures, the time the server was last lost and a reader found running SpeedWayConnect.
 * One instance, exposed as the Spring bean.
 */
public class UhfConsoleHeaderInfo {

    private volatile String concentratorCode;
    private volatile String concentratorDescription;
    private volatile String plantCode;
    private volatile String plantName;
    private volatile List<UhfStatusInfo> uhfStatusInfoList = new ArrayList<>();
    private volatile long timeOfLastConnection;
    private volatile LicenseCheckerUHFConcentratorDTO licenseConcentratorInfo;
    private volatile String speedWayConnectReaderIp;

    private UhfConsoleHeaderInfo() {
    }

    private static final class SingletonHolder {
        private static final UhfConsoleHeaderInfo INSTANCE = new UhfConsoleHeaderInfo();
    }

    public static UhfConsoleHeaderInfo getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Takes the concentrator description and plant from the configuration stored in the local
     * database; keeps the current values while there is none.
     */
    public void refreshUhfHeaderInfo() {
        ConfigurationEntity configuration = LocalDatabaseHandler.getInstance().getGeneralConfiguration();
        if (configuration != null) {
            setConcentratorDescription(configuration.getConcentratorDescription());
            setPlantCode(configuration.getPlantCode());
            setPlantName(configuration.getPlantName());
        }
    }

    /**
     * Sets the status of the reader at the given address and port.
     */
    public void setReaderStatus(String ip, int port, UhfStatusInfo.Status status) {
        uhfStatusInfoList.stream().filter(info -> info.getIp().equals(ip) && info.getPort() == port)
                .forEach(info -> info.setReaderStatus(status));
    }

    public void setConcentratorCode(String concentratorCode) {
        this.concentratorCode = concentratorCode;
    }

    public void setConcentratorDescription(String concentratorDescription) {
        this.concentratorDescription = concentratorDescription;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public List<UhfStatusInfo> getUhfStatusInfoList() {
        return uhfStatusInfoList;
    }

    public void setUhfStatusInfoList(List<UhfStatusInfo> uhfStatusInfoList) {
        this.uhfStatusInfoList = uhfStatusInfoList;
    }

    public void setTimeOfLastConnection(long timeOfLastConnection) {
        this.timeOfLastConnection = timeOfLastConnection;
    }

    public LicenseCheckerUHFConcentratorDTO getLicenseConcentratorInfo() {
        return licenseConcentratorInfo;
    }

    public void setLicenseConcentratorInfo(LicenseCheckerUHFConcentratorDTO licenseConcentratorInfo) {
        this.licenseConcentratorInfo = licenseConcentratorInfo;
    }

    public String getSpeedWayConnectReaderIp() {
        return speedWayConnectReaderIp;
    }

    public void setSpeedWayConnectReaderIp(String speedWayConnectReaderIp) {
        this.speedWayConnectReaderIp = speedWayConnectReaderIp;
    }
}
