package com.jalrovik.dto;

/**
 * Licence figures of the plant as the server counts them: the readers it is licensed for, the
 * readers configured, and whether the second exceeds the first.
 */
public class LicenseCheckerUHFConcentratorDTO {

    private int numberOfLicensedReaders;
    private int numberOfConfiguredReaders;
    private boolean licenseExceeded;

    public int getNumberOfLicensedReaders() {
        return numberOfLicensedReaders;
    }

    public void setNumberOfLicensedReaders(int numberOfLicensedReaders) {
        this.numberOfLicensedReaders = numberOfLicensedReaders;
    }

    public int getNumberOfConfiguredReaders() {
        return numberOfConfiguredReaders;
    }

    public void setNumberOfConfiguredReaders(int numberOfConfiguredReaders) {
        this.numberOfConfiguredReaders = numberOfConfiguredReaders;
    }

    public boolean isLicenseExceeded() {
        return licenseExceeded;
    }

    public void setLicenseExceeded(boolean licenseExceeded) {
        this.licenseExceeded = licenseExceeded;
    }

    @Override
    public String toString() {
        return "LicenseCheckerUHFConcentratorDTO[numberOfLicensedReaders=" + numberOfLicensedReaders + ", numberOfConfiguredReaders=" + numberOfConfiguredReaders + ", licenseExceeded=" + licenseExceeded + "]";
    }
}
