package com.jalrovik.dto;

import com.jalrovik.config.ConfigurationManager;

/**
 * Request that only names the concentrator it comes from.
 */
public class UhfBasicRequestDTO {

    private final String concentratorCode = ConfigurationManager.getInstance().getConcentratorCode();

    public String getConcentratorCode() {
        return concentratorCode;
    }

    @Override
    public String toString() {
        return "UhfBasicRequestDTO[concentratorCode=" + concentratorCode + "]";
    }
}
