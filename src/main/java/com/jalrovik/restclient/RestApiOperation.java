/*
 * Lists the REST endpoints on the server that the client calls. Each constant holds a path that
 * callers pass to WebClient's uri() after RestWebClient has set the base URL. The connection test
 * is under /rest/v1, and every other path is under /rest/uhfconcentrator/v1.
 */
package com.jalrovik.restclient;

public enum RestApiOperation {

    TESTCONNECTIONANDCREDENTIALS("/rest/v1/testConnectionAndCredentials"),
    GETWORKSTATIONSFORTRANSACTIONTYPES("/rest/uhfconcentrator/v1/getWorkstationsForTransactionTypes"),
    GETPLANTBYCODE("/rest/uhfconcentrator/v1/getPlantByCode"),
    GETUHFREADERCONFIGFORWORKSTATION("/rest/uhfconcentrator/v1/getUhfReaderConfigForWorkstation"),
    GETCONCENTRATORLICENSEEXCEEDINGINFO("/rest/uhfconcentrator/v1/getConcentratorLicenseExceedingInfo"),
    CREATEMULTIREADSCANBATCH("/rest/uhfconcentrator/v1/createMultiReadScanBatch"),
    DELETEMULTIREADSCANBATCH("/rest/uhfconcentrator/v1/deleteMultiReadScanBatch"),
    REGISTERSCANNEDITEMS("/rest/uhfconcentrator/v1/registerScannedItems"),
    UPDATESTATUSFORUNATTENDEDUHFREADERCONFIGURATION("/rest/uhfconcentrator/v1/updateStatusForUnattendedUhfReaderConfiguration"),
    GETUHFCONCENTRATORCONFIGURATION("/rest/uhfconcentrator/v1/getUhfConcentratorConfiguration"),
    GETNUMBEROFHOURSFORGRAPHDISPLAY("/rest/uhfconcentrator/v1/getNumberOfHoursForGraphDisplay"),
    GETUHFTAGFILTERLIST("/rest/uhfconcentrator/v1/getUhfTagFilterList"),
    FINDPRODUCTIONPROCESSBUFFERSPERPLANT("/rest/uhfconcentrator/v1/findProductionProcessBuffersPerPlant");

    /**
     * Path relative to the base URL, always starting with a slash. WebClient appends it after
     * wsDeployContext, so TESTCONNECTIONANDCREDENTIALS ends up at the base URL plus
     * /rest/v1/testConnectionAndCredentials.
     */
    private final String url;

    private RestApiOperation(String url){
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
