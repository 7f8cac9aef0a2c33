/*
 * Samples CPU usage from a device over adb into a text file: either one file per use case, or a
 * CpuStats.txt inside a per-widget directory. run picks the output path once from a JSON settings
 * file, then repeatedly runs top -n 1 and appends each snapshot to that file. The loop is governed
 * by a volatile flag that another thread sets through setStart. setStart(true) must therefore come
 * before run reaches its loop, and setStart(false) stops it after the snapshot in progress.
 */
package com.melnodex.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CpuMetrics implements Runnable {
	/**
	 * Chooses the output layout: true reads tempfiles.json through overallFileReader, and false
	 * reads timelyfiles.json through timelyFileReader.
	 */
	private boolean overall;
	private static final Logger LOGGER = Logger.getLogger(CpuMetrics.class);

	public CpuMetrics(boolean overall) {
		this.overall = overall;
	}

	/**
	 * Written by the controlling thread and read by the loop in run, and volatile makes a change
	 * visible to the loop without locking. It starts false, so calling run without a prior
	 * setStart(true) only resolves the path and returns.
	 */
	private volatile boolean value = false;

	public void setStart(Boolean value) {
		this.value = value;

	}

	@Override
	public void run() {
		String cpuname = null;
		
		
		if (overall) {
			cpuname = overallFileReader();
		}
		else {
			System.out.println("Executing CPU Timely ");
			LOGGER.info("Executing CPU Timely ");
			LOGGER.debug("Executing CPU Timely ");
			cpuname = timelyFileReader();
		}
		
		// Append one top snapshot per pass until the start flag is cleared
		while (value) {

			try {
				Process p = new ProcessBuilder("adb", "shell", "top", "-n", "1")
						.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(String.valueOf(cpuname))))
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				// Waiting keeps at most one top process alive per instance and keeps snapshots
				// from interleaving in the file.
				p.waitFor();

			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				LOGGER.error("Error ", e);
				// An interrupt during waitFor does not touch the start flag, so this break is what
				// lets interruption end the loop. An IOException is logged and the loop simply
				// tries again.
				if (e instanceof InterruptedException)
					break;
			}

		}

	}

	private String timelyFileReader() {
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(new File("timelyfiles.json"));
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			LOGGER.error("Error ", fileNotFoundException);
			throw new UncheckedIOException(fileNotFoundException);
		}

		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		try (BufferedReader reader = br) {

			while ((current = br.readLine()) != null) {
				json += current;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
			LOGGER.error("Error ", ioException);
		}

		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String cpuname = null;
		String directoryPath = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// Only the part after the first slash of widgetname is kept. For example, rootFolder
			// "out", order 3, currentpackage "com.foo.bar" and widgetname "Clock/Big Clock" give
			// out/3_C1_Application_com_foo_bar_widget_Big_Clock.
			if (jObj.get("widgetname").toString().contains("/")) {
				String[] temp = jObj.get("widgetname").toString().split("/");
				directoryPath = jObj.get("rootFolder") + File.separator + jObj.get("order") + "_C1_Application_"
						+ jObj.get("currentpackage").toString().replaceAll("\\.", "_") + "_widget_"
						+ temp[1].replace(" ", "_");
			} else {
				directoryPath = jObj.get("rootFolder") + File.separator + jObj.get("order") + "_C1_Application_"
						+ jObj.get("currentpackage").toString().replaceAll("\\.", "_") + "_widget_"
						+ jObj.get("widgetname").toString().replace(" ", "_");
			}

			// Also turns spaces that came from rootFolder or order into underscores, not just
			// those in the widget part.
			directoryPath = directoryPath.replace(" ", "_");

			boolean success = makedirectory(directoryPath);
			System.out.println("making new directory:" + success + " and path:" + directoryPath);
			LOGGER.info("making new directory:" + success + " and path:" + directoryPath);
			LOGGER.debug("making new directory:" + success + " and path:" + directoryPath);
			if (success == true) {

				cpuname = directoryPath + File.separator + "CpuStats.txt";
			} else {
				System.out.println("Unable To create logs");
				LOGGER.info("Unable To create logs");
				LOGGER.debug("Unable To create logs");
				throw new IllegalStateException("Unable To create logs: " + directoryPath);
			}
		} catch (ParseException parseException) {
			parseException.printStackTrace();
			LOGGER.error("Error ", parseException);
			throw new IllegalStateException(parseException);
		}
		return cpuname;
	}
	/**
	 * mkdir creates only the last level, so rootFolder must already exist. An existing directory
	 * counts as success, while a plain file at the same path yields false and makes
	 * timelyFileReader throw.
	 */
	private boolean makedirectory(String directoryPath) {
		File dir = new File(directoryPath);

		if (dir.isDirectory()) {
			return true;
		}
		return dir.mkdir();
	}

	public String overallFileReader() {
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			LOGGER.error("Error ", fileNotFoundException);
			throw new UncheckedIOException(fileNotFoundException);
		}

		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		try (BufferedReader reader = br) {

			while ((current = br.readLine()) != null) {
				json += current;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
			LOGGER.error("Error ", ioException);
		}

		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String cpuname = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// Uses the same naming as the phone-info file: rootFolder "out" and usecaseanme
			// "login" give out/logincpu.txt.
			cpuname = jObj.get("rootFolder") + File.separator + jObj.get("usecaseanme") + "cpu.txt";

		} catch (ParseException parseException) {
			parseException.printStackTrace();
			LOGGER.error("Error ", parseException);
			throw new IllegalStateException(parseException);
		}
		return cpuname;

	}
}
