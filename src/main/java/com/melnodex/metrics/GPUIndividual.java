/*
 * Takes one-off graphics-frame statistics for an app over adb and writes them into a per-widget
 * directory built from timelyfiles.json. resetGPU clears the package's gfxinfo counters, and
 * startGPU appends one gfxinfo dump to GpuStats.txt. Calling reset before start makes the dump
 * cover only frames drawn since the reset. Each public call rereads the JSON file and creates the
 * directory if needed, so edits to the file take effect on the next call.
 */
package com.melnodex.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GPUIndividual {
	private static final Logger LOGGER = Logger.getLogger(GPUIndividual.class);

	public void resetGPU() {
		ArrayList<String> packageAndPath = null;

		System.out.println("Executing GPU Individual Timely ");
		LOGGER.info("Executing GPU Individual Timely ");
		LOGGER.debug("Executing GPU Individual Timely ");
		packageAndPath = timelyFileReader();
		try {
			// Output of the reset command goes to this JVM's console, not to the stats file. The
			// directory is still created, as a side effect of timelyFileReader.
			Process p = new ProcessBuilder("adb", "shell", "dumpsys", "gfxinfo", shellQuote(packageAndPath.get(0)), "reset")
					.inheritIO().start();
			p.waitFor();

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			LOGGER.error("Error",e);
		}

	}

	public void startGPU() {
		ArrayList<String> packageAndPath = null;

		System.out.println("Executing Timely ");
		LOGGER.info("Executing Timely ");
		LOGGER.debug("Executing Timely ");
		packageAndPath = timelyFileReader();
		try {
			// Appends rather than truncates, so repeated calls accumulate dumps in one
			// GpuStats.txt.
			Process p = new ProcessBuilder("adb", "shell", "dumpsys", "gfxinfo", shellQuote(packageAndPath.get(0)))
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(String.valueOf(packageAndPath.get(1)))))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();

			p.waitFor();

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			LOGGER.error("Error",e);
		}

	}

	/**
	 * Returns a two-element list. Index 0 is the packagename value passed to dumpsys, and index 1
	 * is the GpuStats.txt path built from currentpackage and widgetname. These are separate keys
	 * and need not name the same package.
	 */
	private ArrayList<String> timelyFileReader() {
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(new File("timelyfiles.json"));
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			LOGGER.error("Error",fileNotFoundException);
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
			LOGGER.error("Error",ioException );
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String gpuname = null;
		String directoryPath = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			
			if (jObj.get("widgetname").toString().contains("/")) {
				String[] temp = jObj.get("widgetname").toString().split("/");
				// A widgetname of "Clock/Big Clock" keeps only "Big Clock", giving for example
				// out/3_C1_Application_com_foo_bar_widget_Big_Clock when order is 3.
				directoryPath = jObj.get("rootFolder") + File.separator + jObj.get("order") + "_C1_Application_"
						+ jObj.get("currentpackage").toString().replaceAll("\\.", "_")
						+ "_widget_" + temp[1].replace(" ", "_");
			} else {
				directoryPath = jObj.get("rootFolder") + File.separator + jObj.get("order") + "_C1_Application_"
						+ jObj.get("currentpackage").toString().replaceAll("\\.", "_")
						+ "_widget_" + jObj.get("widgetname").toString().replace(" ", "_");
			}
			
			directoryPath = directoryPath.replace(" ", "_");
			boolean success = makedirectory(directoryPath);
			System.out.println("making new directory:" + success);
			LOGGER.info("making new directory:" + success);
			LOGGER.debug("making new directory:" + success);
			if (success == true) {

				gpuname = directoryPath + File.separator + "GpuStats.txt";
			} else {
				System.out.println("Unable To create logs");
				LOGGER.info("Unable To create logs");
				LOGGER.debug("Unable To create logs");
				throw new IllegalStateException("Unable To create logs: " + directoryPath);
			}
		} catch (ParseException parseException) {
			parseException.printStackTrace();
			LOGGER.error("Error",parseException);
			throw new IllegalStateException(parseException);
		}
		ArrayList<String> packageAndPath = new ArrayList<String>();
		packageAndPath.add(jObj.get("packagename").toString());
		packageAndPath.add(gpuname);
		return packageAndPath;
	}

	/**
	 * Succeeds if the directory already exists. Otherwise it creates only the final level, so a
	 * missing parent makes it fail and timelyFileReader throw.
	 */
	private boolean makedirectory(String directoryPath) {
		File dir = new File(directoryPath);
		if (dir.isDirectory()) {
			return true;
		}

		return dir.mkdir();
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the device
	 * shell, which re-parses the adb shell command line, sees one literal word. For example, a'b
	 * becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
