package com.jalrovik;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.uhf.UhfServerManager;
import com.jalrovik.util.Utils;

import javax.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShutdownHandler {
	
	@Autowired
	private UhfServerManager uhfConcentratorManager;
	@Autowired
	private LocalDatabaseHandler localDBHandler;
	
    private LoggingHandler logger = new LoggingHandler(getClass());
    
    /**
     * Spring calls this once when the context closes. The order is: checkers first, then readers,
     * then executors with the multi reader executor last, and the database at the end.
     */
    @PreDestroy
    public void onDestroy() {
    	try {
	        // Log the start of the shutdown
	        logger.info("Shutdown started"); 
	        
	        // Stop all checkers gracefully and other subroutines
	        uhfConcentratorManager.connectionDropped();
	        uhfConcentratorManager.shutdownSpeedwayConnectChecker();
	        uhfConcentratorManager.shutdownConnectionWithServerAndLicenseChecker();
	        uhfConcentratorManager.shutdownSystemHealthCheck();
	        // join blocks until every reader has stopped. A failed stop is logged and the remaining
	        // steps still run, down to closing the database.
	        List<CompletableFuture<Void>> shutdownCompletableFutures = uhfConcentratorManager.stopReaders();
			// Join all CompletableFutures
	        try {
	    		CompletableFuture.allOf(shutdownCompletableFutures.toArray(new CompletableFuture[shutdownCompletableFutures.size()])).join();
	        } catch (CompletionException e) {
	        	logger.error("A reader did not stop cleanly", e);
	        }
			// Kill the cookies checker as well
	        uhfConcentratorManager.shutdownCookieHandler();
	        // Shutdown the rest of executor services (like the UHF Reader Status executor and the local items processor)
	        uhfConcentratorManager.shutdownUhfReaderStatusExecutor();
	        uhfConcentratorManager.shutdownLocalItemsProcessor();
	        // NOTE: Shutdown multi reader executor last!
	        uhfConcentratorManager.shutdownMultiReadersExecutorServiceHandler();
	              
	        // Close db
	        logger.debug("Closing connection to local database");
	        localDBHandler.closeDatabase();
	        String appStopped = "UHF Concentrator application stopped.";
	        logger.info(appStopped);
	        System.out.println(Utils.nowDateTimeFormatted() + " " + appStopped);
    	} catch (Exception e) {
    		// Any exception ends the sequence here, and no step after the failing one runs.
    		logger.error("Exception on ShutdownHandler.onDestroy + ", e);
    	}
    }

}
