/*
 * Fetches this concentrator's UHF configuration from a central server with blocking WebClient POST
 * calls, saves it through the DAOs, and copies a summary into the shared UhfConsoleHeaderInfo
 * bean. It also sends license checks, reader status updates and tag-filter requests. Three of the
 * four calls pass the response's first Set-Cookie header to restWebClient.storeCookie; the
 * tag-filter call does not. The license check reads the plant code that
 * initializeConcentratorConfiguration stores, so initialization should run first.
 */
package com.jalrovik.restclient.service;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dao.AntennaDao;
import com.jalrovik.dao.ConfigurationDao;
import com.jalrovik.dao.RegionDao;
import com.jalrovik.dao.TagFilterDao;
import com.jalrovik.dao.UhfReaderConfigurationDao;
import com.jalrovik.dto.ConcentratorRequestDTO;
import com.jalrovik.dto.LicenseCheckerUHFConcentratorDTO;
import com.jalrovik.dto.RestBasicResponseDTO;
import com.jalrovik.dto.TagFilterListDTO;
import com.jalrovik.dto.UhfBasicRequestDTO;
import com.jalrovik.dto.UhfConcentratorConfigurationResponseDTO;
import com.jalrovik.dto.UhfReaderConfigurationStatusDTO;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.TagFilterEntity;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.http.UhfStatusInfo;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestApiOperation;
import com.jalrovik.restclient.RestWebClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class UhfConcentratorConfigurationService {
    @Autowired
    private ApplicationProperties property;
    @Autowired
    private RestWebClient restWebClient;
    @Autowired
    private RegionDao regionDao;
    @Autowired
    private TagFilterDao tagFilterDao;
    @Autowired
    private UhfReaderConfigurationDao uhfReaderConfigurationDao;
    @Autowired
    private AntennaDao antennaDao;
    @Autowired
    private ConfigurationDao configurationDao;
    @Autowired
    private UhfConsoleHeaderInfo uhfConsoleHeaderInfo;

    private LoggingHandler logger = new LoggingHandler(getClass());

    /**
     * Fetches, persists, then fills memory. A null response fails at the first getter in
     * storeConfigurationsInLocalDatabase before any DAO runs. A failing DAO stops the sequence
     * before the header info is touched.
     */
    public void initializeConcentratorConfiguration() {
        UhfConcentratorConfigurationResponseDTO response = retrieveUhfConcentratorConfiguration();
        storeConfigurationsInLocalDatabase(response);
        storeConfigurationsInMemory(response);
    }

    /**
     * Identifies this concentrator to the server by its configured code, its local host name and
     * its server port, and blocks until the decoded configuration arrives.
     */
    public UhfConcentratorConfigurationResponseDTO retrieveUhfConcentratorConfiguration() {
        String hostName = null;
        try {
            // If the host name cannot be resolved, the error is only logged at debug level and the
            // request goes out with a null host name.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            logger.debug("Could not determine host name: " + ex.getMessage());
        }

        ConcentratorRequestDTO request = new ConcentratorRequestDTO(property.concentratorCode, hostName, property.serverPort);

        String requestedUri = RestApiOperation.GETUHFCONCENTRATORCONFIGURATION.getUrl();
        logger.debug("REST call started URI " + requestedUri + " with " + request);
        // exchange() does not turn an error status into an exception, and the status code is not
        // inspected here, so whatever body the server returns is decoded as the configuration DTO.
        UhfConcentratorConfigurationResponseDTO response = restWebClient.builder().post()
                .uri(requestedUri)
                .bodyValue(request)
                .exchange()
                .doOnSuccess(clientResponse -> restWebClient.storeCookie(clientResponse.headers().asHttpHeaders().getFirst(HttpHeaders.SET_COOKIE)))
                .flatMap(clientResponse -> clientResponse.bodyToMono(UhfConcentratorConfigurationResponseDTO.class))
                .block();
        logger.debug("REST call completed URI " + requestedUri + " with " + response);

        return response;
    }

    /**
     * Sends only the plant code taken from uhfConsoleHeaderInfo, so it relies on
     * storeConfigurationsInMemory having set it.
     */
    public LicenseCheckerUHFConcentratorDTO testConnectionWithServerAndGetConcentratorLicenseInfo() {
        // The host name is null and the port is -1, because this request carries neither.
        ConcentratorRequestDTO request = new ConcentratorRequestDTO(uhfConsoleHeaderInfo.getPlantCode(),
                null, -1);

        String requestedUri = RestApiOperation.GETCONCENTRATORLICENSEEXCEEDINGINFO.getUrl();
        logger.debug("REST call started URI " + requestedUri + " with " + request);
        // Unlike the configuration call, an error status is turned into the exception from
        // createException(), and block() rethrows it to the caller instead of decoding a body.
        LicenseCheckerUHFConcentratorDTO response = restWebClient.builder().post()
                .uri(requestedUri)
                .bodyValue(request)
                .exchange()
                .doOnSuccess(clientResponse -> restWebClient.storeCookie(clientResponse.headers().asHttpHeaders().getFirst(HttpHeaders.SET_COOKIE)))
                .flatMap(clientResponse -> clientResponse.statusCode().isError()
                        ? clientResponse.createException().flatMap(Mono::<LicenseCheckerUHFConcentratorDTO>error)
                        : clientResponse.bodyToMono(LicenseCheckerUHFConcentratorDTO.class))
                .block();
        logger.debug("REST call completed URI " + requestedUri + " with " + response);

        return response;
    }

    /**
     * Overwrites the concentrator fields in the shared header bean and replaces its status list
     * with a new list built from the server response.
     */
    private void storeConfigurationsInMemory(UhfConcentratorConfigurationResponseDTO response) {
        uhfConsoleHeaderInfo.setConcentratorCode(property.concentratorCode);
        uhfConsoleHeaderInfo.setConcentratorDescription(response.getUhfConfigurationEntity().getConcentratorDescription());
        uhfConsoleHeaderInfo.setPlantCode(response.getUhfConfigurationEntity().getPlantCode());
        uhfConsoleHeaderInfo.setPlantName(response.getUhfConfigurationEntity().getPlantName());

        List<UhfStatusInfo> uhfStatusInfoList = new ArrayList<>();

        // Adds one status entry per workstation reader configuration, in response order. An empty
        // configuration list leaves an empty status list.
        for (WorkstationUhfReaderConfigurationDTO workstationReaderConfigurationDTO : response.getWorkstationUhfReaderConfigurations()) {
            UhfStatusInfo uhfStatusInfo = new UhfStatusInfo();
            uhfStatusInfo.setIp(workstationReaderConfigurationDTO.getReaderConfigurationEntity().getIpAddress());
            uhfStatusInfo.setPort(workstationReaderConfigurationDTO.getReaderConfigurationEntity().getPortNumber());
            uhfStatusInfo.setWorkstationDescription(workstationReaderConfigurationDTO.getWorkstationEntity().getWorkstationDescription());
            // Every reader starts as NOT_CONNECTED; nothing here ever connects to a reader.
            uhfStatusInfo.setReaderStatus(UhfStatusInfo.Status.NOT_CONNECTED);
            uhfStatusInfoList.add(uhfStatusInfo);
        }
        uhfConsoleHeaderInfo.setUhfStatusInfoList(uhfStatusInfoList);
    }

    /**
     * Each DAO receives its slice of the response. Reader configurations are first flattened out
     * of the workstation wrappers, and the general configuration entity is saved last.
     */
    private void storeConfigurationsInLocalDatabase(UhfConcentratorConfigurationResponseDTO configuration) {
        regionDao.updateRegions(configuration.getUhfRegions());
        tagFilterDao.updateTagFilters(configuration.getUhfTagFilters());
        uhfReaderConfigurationDao.updateUhfReaderConfiguration(WorkstationUhfReaderConfigurationDTO.extractReaderConfigurationEntityListFromWorkstationUhfReaderConfigurationDTOList(configuration.getWorkstationUhfReaderConfigurations()));
        antennaDao.updateUhfAntennaConfiguration(configuration.getUhfAntennas());
        configurationDao.updateGeneralConfiguration(configuration.getUhfConfigurationEntity());
    }

    /**
     * Reports a status code for the given reader configuration ids. The server's reply is only
     * logged and is not returned or checked.
     */
    public void updateStatusForUnattendedUhfReaderConfiguration(List<Long> uhfReaderConfigurationList, int status) {
        UhfReaderConfigurationStatusDTO request = new UhfReaderConfigurationStatusDTO(uhfReaderConfigurationList, status);

        String requestedUri = RestApiOperation.UPDATESTATUSFORUNATTENDEDUHFREADERCONFIGURATION.getUrl();
        logger.debug("REST call started URI " + requestedUri + " with " + request);
        RestBasicResponseDTO response = restWebClient.builder().post()
                .uri(requestedUri)
                .bodyValue(request)
                .exchange()
                .doOnSuccess(clientResponse -> restWebClient.storeCookie(clientResponse.headers().asHttpHeaders().getFirst(HttpHeaders.SET_COOKIE)))
                .flatMap(clientResponse -> clientResponse.bodyToMono(RestBasicResponseDTO.class))
                .block();
        logger.debug("REST call completed URI " + requestedUri + " with " + response);
    }

    public List<TagFilterEntity> getUhfTagFilterList() {
        String requestedUri = RestApiOperation.GETUHFTAGFILTERLIST.getUrl();
        UhfBasicRequestDTO request = new UhfBasicRequestDTO();
        logger.debug("REST call started " + requestedUri + " with " + request);
        // retrieve() raises an exception for 4xx and 5xx responses. The list is unwrapped from
        // TagFilterListDTO, and no cookie is stored for this call.
        List<TagFilterEntity> response = restWebClient.builder().post()
                .uri(requestedUri)
                .bodyValue(request)
                .retrieve()
                .bodyToMono(TagFilterListDTO.class).block().getTagFilterList();
        logger.debug("REST call completed " + requestedUri + " with " + response);
        return response;
    }
}
