/*
 * Calls the server endpoints that create and delete multi-read scan batches and register scanned
 * items, and mirrors the batch lifecycle in a local table through MultiReadScanBatchDao. Each call
 * uses a new client from RestWebClient.builder() and blocks for the result. Each call also passes
 * any Set-Cookie header back to storeCookie, so clients built later reuse the session. Batches are
 * recorded locally after the server creates them. For deletion they are flagged before the server
 * call and removed after it. Registering scanned items touches only the server.
 */
package com.jalrovik.restclient.service;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.MultiReadScanBatchResponseDTO;
import com.jalrovik.dto.RestBasicResponseDTO;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.entities.MultiReadScanBatchEntity;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestApiOperation;
import com.jalrovik.restclient.RestWebClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component
public class MultiReadScanBatchService {

    @Autowired
    private RestWebClient restWebClient;

    @Autowired
    private MultiReadScanBatchDao multiReadScanBatchDao;

    private LoggingHandler logger = new LoggingHandler(getClass());

    public MultiReadScanBatchResponseDTO createMultiReadScanBatch(MultiReadScanBatchDTO request){
        String requestedUri = RestApiOperation.CREATEMULTIREADSCANBATCH.getUrl();

        logger.debug("REST call started URI " + requestedUri + " with " + request);
        // exchange() does not raise on 4xx or 5xx, so any status reaches bodyToMono, and the body
        // is decoded as MultiReadScanBatchResponseDTO. block() returns null when there is no body.
        MultiReadScanBatchResponseDTO response = restWebClient.builder().post().uri(requestedUri)
                .bodyValue(request)
                .exchange()
                .doOnSuccess(clientResponse -> {
                    // Runs when the response arrives, before its body is read. The cookie is used
                    // by clients built after this point.
                    restWebClient.storeCookie(clientResponse.headers().asHttpHeaders().getFirst(HttpHeaders.SET_COOKIE));
                })
                .flatMap(clientResponse -> clientResponse.bodyToMono(MultiReadScanBatchResponseDTO.class))
                .block();
        logger.debug("REST call completed URI " + requestedUri + " with " + response);

        MultiReadScanBatchEntity multiReadScanBatchEntity = new MultiReadScanBatchEntity();
        // The local record is keyed by the id the server assigned, so it is only written once the
        // server call has returned.
        multiReadScanBatchEntity.setMultiReadScanBatchId(response.getId());
        // New batches start not eligible for deletion. deleteMultiReadScanBatch flips this flag
        // before it calls the server.
        multiReadScanBatchEntity.setEligibleForDeletion(false);
        // Creation time in epoch milliseconds.
        multiReadScanBatchEntity.setCreationTimestamp( System.currentTimeMillis());

        logger.debug("Creating multiReadScanBatch record " + multiReadScanBatchEntity + " in the local database");
        multiReadScanBatchDao.create(multiReadScanBatchEntity);
        logger.debug("MultiReadScanBatch record " + multiReadScanBatchEntity + " was successfully created in the local database");

        return response;
    }

    public RestBasicResponseDTO deleteMultiReadScanBatch(MultiReadScanBatchDTO request) {
        String requestedUri = RestApiOperation.DELETEMULTIREADSCANBATCH.getUrl();

        logger.debug("Marking multiReadScanBatch record with id " + request.getId() + " as eligible for deletion in the local database");
        // The batch is flagged before the server call, so if that call throws, the local record
        // stays flagged rather than removed.
        multiReadScanBatchDao.markMultiReadScanBatchEligibleForDeletion(request.getId());
        logger.debug("MultiReadScanBatch record with id " + request.getId() + " was successfully marked as eligible for deletion in the local database");

        logger.debug("REST call started URI " + requestedUri + " with " + request);
        // Same exchange pattern as creation: the status is not checked, and the body is decoded as
        // RestBasicResponseDTO.
        RestBasicResponseDTO response = restWebClient.builder().post().uri(requestedUri)
                .bodyValue(request)
                .exchange()
                .doOnSuccess(clientResponse -> {
                    restWebClient.storeCookie(clientResponse.headers().asHttpHeaders().getFirst(HttpHeaders.SET_COOKIE));
                })
                .flatMap(clientResponse -> clientResponse.bodyToMono(RestBasicResponseDTO.class))
                .block();
        logger.debug("REST call completed URI " + requestedUri + " with " + response);

        logger.debug("Deleting multiReadScanBatch record with id " + request.getId() + " from the local database");
        MultiReadScanBatchEntity multiReadScanBatchEntity = new MultiReadScanBatchEntity();
        // An entity carrying only the request id is passed to remove; no other field is set.
        multiReadScanBatchEntity.setMultiReadScanBatchId(request.getId());
        multiReadScanBatchDao.remove(multiReadScanBatchEntity);
        logger.debug("MultiReadScanBatch record with id " + request.getId() + " was successfully removed from the local database");

        return response;
    }

    public RestBasicResponseDTO registerScannedItems(ScannedItemsDTO request){
        String requestedUri = RestApiOperation.REGISTERSCANNEDITEMS.getUrl();

        logger.debug("REST call started URI " + requestedUri + " with " + request);
        // Only the server is updated here; no local record is written for scanned items.
        RestBasicResponseDTO response = restWebClient.builder().post().uri(requestedUri)
                .bodyValue(request)
                .exchange()
                .doOnSuccess(clientResponse -> {
                    restWebClient.storeCookie(clientResponse.headers().asHttpHeaders().getFirst(HttpHeaders.SET_COOKIE));
                })
                .flatMap(clientResponse -> clientResponse.bodyToMono(RestBasicResponseDTO.class))
                .block();
        logger.debug("REST call completed URI " + requestedUri + " with " + response);

        return response;
    }
}
