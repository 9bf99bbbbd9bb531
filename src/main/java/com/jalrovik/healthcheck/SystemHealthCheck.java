/*
 * Writes a one-off text health report for the host and its RFID readers. The entry method builds a
 * timestamped log file name from a configuration property, then opens one UTF-8 writer. It passes
 * that writer through private section writers, in a fixed order: system, operating system,
 * processors, memory, local storage and readers. Host data comes from OSHI and JVM figures from
 * Runtime. The processor section blocks about one second to sample CPU load. Each reader is
 * queried for its capabilities while the report is written.
 */
package com.jalrovik.healthcheck;

import com.jalrovik.constants.Constants;
import com.jalrovik.llrpmessage.GetReaderCapabilitiesResponse;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.ReaderConsoleSSH;
import com.jalrovik.util.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;
import oshi.software.os.OSSession;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;
import oshi.util.Util;

public class SystemHealthCheck {

	/**
	 * Private constructor: the class only exposes static methods and is never instantiated.
	 */
	private SystemHealthCheck() {
	}

	/**
	 * Callers handle IOException from file creation, writing or closing; a failure mid-report
	 * leaves a partial file behind.
	 */
	public static void createSystemHealthCheck(List<MultiReader> multiReadersList) throws IOException {
		String uhfConcentratorCode = Utils.retrievePropertyFromConfigurationFile(
				Constants.APPLICATION_PROPERTIES_FILEPATH, Constants.PROPERTY_CONCENTRATOR_CODE);

		// Get Timestamp for naming the file.
		LocalDateTime now = LocalDateTime.now();

		// The name is prefix, concentrator code and formatted time joined by underscores, with
		// ".log" appended. For example, prefix P, code C and time T give "P_C_T.log". Two runs
		// that format to the same T overwrite each other.
		String systemHealthCheckFileName = Constants.SYSTEM_HEALTH_CHECK_FILEPATH + "_" + uhfConcentratorCode + "_"
				+ now.format(DateTimeFormatter.ofPattern(Constants.SYSTEM_HEALTH_CHECK_DATE_TIME_FORMAT)) + ".log";
		Path systemHealthCheckPath = Paths.get(systemHealthCheckFileName);

		// Default options create the file or truncate an existing one. Try-with-resources closes,
		// and so flushes, the writer even when a section throws.
		try (BufferedWriter bufferedWriter = Files.newBufferedWriter(systemHealthCheckPath, StandardCharsets.UTF_8)) {
			bufferedWriter.write("Healthcheck generated at: " + now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
			bufferedWriter.newLine();

			SystemInfo systemInfo = new SystemInfo();
			HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
			OperatingSystem operatingSystem = systemInfo.getOperatingSystem();

			// Each section starts with a blank line and a dashed header, so the call order here is
			// the order in the file.
			displaySystemInformation(bufferedWriter, hardwareAbstractionLayer.getComputerSystem());
			displayOperatingSystem(bufferedWriter, operatingSystem);
			displayProcessorInformation(bufferedWriter, hardwareAbstractionLayer.getProcessor());
			displayMemoryInformation(bufferedWriter, hardwareAbstractionLayer.getMemory());
			displayLocalStorageInformation(bufferedWriter, hardwareAbstractionLayer.getDiskStores());
			// Readers come last, so host data is already written if a reader query fails.
			displayRFIDReadersInformation(bufferedWriter, multiReadersList);
		}
	}

	private static void displaySystemInformation(BufferedWriter bufferedWriter, ComputerSystem computerSystem)
			throws IOException {
		bufferedWriter.newLine();
		bufferedWriter.write("System Information");
		bufferedWriter.newLine();
		bufferedWriter.write("------------------");
		bufferedWriter.newLine();
		bufferedWriter.write("System: " + computerSystem.toString());
		bufferedWriter.newLine();
		bufferedWriter.write("  Firmware: " + computerSystem.getFirmware().toString());
		bufferedWriter.newLine();
		bufferedWriter.write("  Baseboard: " + computerSystem.getBaseboard().toString());
		bufferedWriter.newLine();
	}

	private static void displayOperatingSystem(BufferedWriter bufferedWriter, OperatingSystem operatingSystem)
			throws IOException {
		bufferedWriter.newLine();
		bufferedWriter.write("Operating System");
		bufferedWriter.newLine();
		bufferedWriter.write("----------------");
		bufferedWriter.newLine();
		bufferedWriter.write(operatingSystem.toString());
		bufferedWriter.newLine();
		// Boot time is epoch seconds. Instant prints it as an ISO-8601 UTC timestamp, not local
		// time.
		bufferedWriter.write("  Booted: " + Instant.ofEpochSecond(operatingSystem.getSystemBootTime()));
		bufferedWriter.newLine();
		bufferedWriter.write("  Uptime: " + FormatUtil.formatElapsedSecs(operatingSystem.getSystemUptime()));
		bufferedWriter.newLine();
		bufferedWriter.write("  Sessions");
		bufferedWriter.newLine();
		for (OSSession osSession : operatingSystem.getSessions()) {
			bufferedWriter.write("    " + osSession.toString());
			bufferedWriter.newLine();
		}
	}

	private static void displayProcessorInformation(BufferedWriter bufferedWriter, CentralProcessor centralProcessor)
			throws IOException {
		bufferedWriter.newLine();
		bufferedWriter.write("Processors");
		bufferedWriter.newLine();
		bufferedWriter.write("----------");
		bufferedWriter.newLine();
		bufferedWriter.write(centralProcessor.toString());
		bufferedWriter.newLine();
		long vendorFrequency = centralProcessor.getProcessorIdentifier().getVendorFreq();
		// OSHI reports unknown frequencies as zero or negative, so such lines are omitted rather
		// than printed.
		if (vendorFrequency > 0) {
			bufferedWriter.write("Vendor Frequency: " + FormatUtil.formatHertz(vendorFrequency));
			bufferedWriter.newLine();
		}
		long maxFrequency = centralProcessor.getMaxFreq();
		if (maxFrequency > 0) {
			bufferedWriter.write("Max Frequency: " + FormatUtil.formatHertz(maxFrequency));
			bufferedWriter.newLine();
		}
		long[] currentFrequencies = centralProcessor.getCurrentFreq();
		// Only the first core's value is checked: if it is unknown, the whole list is skipped.
		if (currentFrequencies.length > 0 && currentFrequencies[0] > 0) {
			bufferedWriter.write("Current Frequencies: " + Arrays.stream(currentFrequencies).boxed()
					.map(FormatUtil::formatHertz).collect(Collectors.joining(", ")));
			bufferedWriter.newLine();
		}
		// Both system and per-processor tick snapshots are taken before the sleep. Each "between
		// ticks" call below compares them with fresh ticks read at call time, giving load over
		// roughly one second.
		long[] previousTicks = centralProcessor.getSystemCpuLoadTicks();
		long[][] previousProcessorTicks = centralProcessor.getProcessorCpuLoadTicks();
		bufferedWriter.write("CPU, IOWait, and IRQ ticks @ 0 sec: " + Arrays.toString(previousTicks));
		bufferedWriter.newLine();
		// Blocks the calling thread for one second. Without the gap the two snapshots would be
		// nearly equal and the load would be meaningless.
		Util.sleep(1000);
		long[] currentTicks = centralProcessor.getSystemCpuLoadTicks();
		bufferedWriter.write("CPU, IOWait, and IRQ ticks @ 1 sec: " + Arrays.toString(currentTicks));
		bufferedWriter.newLine();
		// Load is a fraction from 0 to 1. For example, 0.234 times 100 prints "CPU load: 23.4%".
		bufferedWriter.write(
				String.format("CPU load: %.1f%%", centralProcessor.getSystemCpuLoadBetweenTicks(previousTicks) * 100));
		bufferedWriter.newLine();
		bufferedWriter.write("CPU load per processor: " + Arrays
				.stream(centralProcessor.getProcessorCpuLoadBetweenTicks(previousProcessorTicks)).boxed()
				.map(load -> String.format("%.1f%%", load * 100)).collect(Collectors.joining(", ")));
		bufferedWriter.newLine();
		// Asks for the 1, 5 and 15 minute averages. A negative entry means that average is
		// unavailable on this platform.
		double[] loadAverage = centralProcessor.getSystemLoadAverage(3);
		// Each value is printed or replaced by N/A independently. For example, {0.5, -1, 1.2}
		// prints "0.50 N/A 1.20".
		bufferedWriter
				.write("CPU load averages [1min/5min/15min]: " + (loadAverage[0] < 0 ? "N/A"
						: String.format("%.2f", loadAverage[0])) + (loadAverage[1] < 0 ? " N/A"
								: String.format(" %.2f", loadAverage[1])) + (loadAverage[2] < 0 ? " N/A"
										: String.format(" %.2f", loadAverage[2])));
		bufferedWriter.newLine();
	}

	private static void displayMemoryInformation(BufferedWriter bufferedWriter, GlobalMemory globalMemory)
			throws IOException {
		bufferedWriter.newLine();
		bufferedWriter.write("Memory");
		bufferedWriter.newLine();
		bufferedWriter.write("------");
		bufferedWriter.newLine();
		bufferedWriter.write("Physical Memory: " + globalMemory.toString());
		bufferedWriter.newLine();
		for (PhysicalMemory physicalMemory : globalMemory.getPhysicalMemory()) {
			bufferedWriter.write("  " + physicalMemory.toString());
			bufferedWriter.newLine();
		}
		bufferedWriter.write("Virtual Memory: " + globalMemory.getVirtualMemory().toString());
		bufferedWriter.newLine();
		bufferedWriter.write("Memory Available for the JVM");
		bufferedWriter.newLine();
		// These are JVM heap figures, not host RAM. Total is the heap currently reserved, maximum
		// is the upper bound the heap may grow to, and free is the unused part of total. The %,d
		// format adds locale grouping, for example 1048576 becomes "1,048,576".
		bufferedWriter.write(String.format("  Total Memory: %,d bytes", Runtime.getRuntime().totalMemory()));
		bufferedWriter.newLine();
		bufferedWriter.write(String.format("  Maximum Memory: %,d bytes", Runtime.getRuntime().maxMemory()));
		bufferedWriter.newLine();
		bufferedWriter.write(String.format("  Free Memory: %,d bytes", Runtime.getRuntime().freeMemory()));
		bufferedWriter.newLine();
	}

	private static void displayLocalStorageInformation(BufferedWriter bufferedWriter, List<HWDiskStore> hwDiskStoreList)
			throws IOException {
		bufferedWriter.newLine();
		bufferedWriter.write("Local Storage");
		bufferedWriter.newLine();
		bufferedWriter.write("-------------");
		bufferedWriter.newLine();
		// Each disk line is followed by its partitions, prefixed with "|-- " to show they belong
		// to it.
		for (HWDiskStore hwDiskStore : hwDiskStoreList) {
			bufferedWriter.write(hwDiskStore.toString());
			bufferedWriter.newLine();
			for (HWPartition hwPartition : hwDiskStore.getPartitions()) {
				bufferedWriter.write("|-- " + hwPartition.toString());
				bufferedWriter.newLine();
			}
		}
	}

	private static void displayRFIDReadersInformation(BufferedWriter bufferedWriter, List<MultiReader> multiReadersList)
			throws IOException {
		bufferedWriter.newLine();
		bufferedWriter.write("RFID Readers");
		bufferedWriter.newLine();
		bufferedWriter.write("------------");
		bufferedWriter.newLine();
		// Readers are written in list order; an empty list leaves only the header.
		for (MultiReader multiReader : multiReadersList) {
			bufferedWriter.write("->" + multiReader.getIpAddress());
			bufferedWriter.newLine();
			// One capabilities request per reader, typed as GetReaderCapabilitiesResponse. All six
			// lines below read from its detailed version block.
			GetReaderCapabilitiesResponse readerCapabilitiesResponse = multiReader.getReaderResponse(
					ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES, GetReaderCapabilitiesResponse.class);
			bufferedWriter.write(
					"  |- Model name: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getModelName());
			bufferedWriter.newLine();
			bufferedWriter.write(
					"  |- Firmware version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getFirmwareVersion());
			bufferedWriter.newLine();
			bufferedWriter.write(
					"  |- Software version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getSoftwareVersion());
			bufferedWriter.newLine();
			bufferedWriter.write(
					"  |- Serial number: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getSerialNumber());
			bufferedWriter.newLine();
			bufferedWriter.write(
					"  |- FPGA Version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getFpgaVersion());
			bufferedWriter.newLine();
			bufferedWriter.write(
					"  |- PCBA Version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getPcbaVersion());
			bufferedWriter.newLine();
			// The extra blank line separates one reader's block from the next.
			bufferedWriter.newLine();
		}
	}
}
