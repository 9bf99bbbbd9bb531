/*
 * Routes log text either to the queue object that initialize builds or, before initialize is
 * called, to standard output. Each severity helper formats one line and passes it on, and a
 * Throwable is logged as an ERROR line and then also handed to the queue or printed as a stack
 * trace.
 */
package com.jalrovik.log;

import absgroup.exceptions.ServerArchipelException;

import com.jalrovik.config.ConfigurationManager;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class Logger {

	/**
	 * Stays null until initialize runs, and each write checks it to choose between the queue and
	 * the console.
	 */
	private static UhfServerMessageQueueThread errorLog;

	private static DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

	public enum LogSeverity {
		INFO, WARNING, ERROR, DEBUG
	};

	public static void initialize(String uhfServerIDCode) throws ServerArchipelException {
		errorLog = new UhfServerMessageQueueThread(uhfServerIDCode);
	}

	public static boolean isDebugEnabled() {
		return ConfigurationManager.getInstance().isDebugMode();
	}

	public static void debug(String message) {
		log(message, LogSeverity.DEBUG);
	}

	public static void log(Throwable e) {
		if (e.getMessage() == null && e.toString() == null) {
			return;
		}
		log((e.getMessage() == null ? e.toString() : e.getMessage()), LogSeverity.ERROR);
		if (errorLog != null) {
			errorLog.add("", LogSeverity.ERROR.toString(), e.getMessage(), e);
		} else {
			e.printStackTrace();
		}
	}

	public static void info(String message) {
		log(message, LogSeverity.INFO);
	}

	public static void warning(String message) {
		log(message, LogSeverity.WARNING);
	}

	public static void error(String message) {
		log(message, LogSeverity.ERROR);
	}

	public static void error(Throwable ex) {
		log(ex);
	}

	public static void log(String message, LogSeverity logSeverity) {
		LocalTime sysDate = LocalTime.now();
		// For an INFO message "ok" logged at 14:05:09 this gives "14:05:09", a space and tab,
		// "INFO", a space and tab, then "ok".
		String msg = timeFormatter.format(sysDate) + " \t" + logSeverity + " \t" + message;

		addToErrorLog(msg);
	}

	private static void addToErrorLog(String msg) {
		if (errorLog != null) {
			errorLog.add(msg);
		} else {
			System.out.println(msg);
		}
	}

	public static UhfServerMessageQueueThread getErrorLog() {
		return errorLog;
	}

}
