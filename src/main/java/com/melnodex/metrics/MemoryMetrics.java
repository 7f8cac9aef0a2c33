/*
 * Samples an Android app's memory on a worker thread by running adb's dumpsys meminfo in a loop
 * and appending each dump to one text file. Before looping, run() reads a JSON settings file from
 * the working directory to get the package to query and the output path: tempfiles.json in overall
 * mode, timelyfiles.json otherwise. The timely mode also builds and creates a per-widget
 * directory. setStart(true) must be called before run() reaches the loop, or run() returns right
 * after reading the file. A later setStart(false) from another thread ends the loop after the
 * current dump.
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

/**
 * Auto Driver for taking memory metrics.
 */
public class MemoryMetrics implements Runnable {


	private static final Logger LOGGER = Logger.getLogger(MemoryMetrics.class);

	private boolean overall;

	public MemoryMetrics(boolean overall) {
		this.overall = overall;
	}

	/**
	 * Volatile so that a setStart call from another thread is seen by the loop in run without
	 * locking.
	 */
	private volatile boolean value = false;

	public void setStart(Boolean value) {
		this.value = value;
	}

	@Override
	public void run() {
		ArrayList<String> packageAndPath = null;
		if (overall) {
			packageAndPath = overallFileReader();
		} else {
			System.out.println("Executing Memory Timely ");
			LOGGER.info("Executing Memory Timely ");
			LOGGER.debug("Executing Memory Timely ");
			packageAndPath = timelyFileReader();
		}
		// There is no pause between dumps, so they run back to back, each one waiting for the
		// previous adb process to exit.
		while (value) {

			try {

				// Index 0 is the package name and index 1 is the output file; appendTo keeps
				// earlier dumps, so the file grows across iterations and runs.
				Process p = new ProcessBuilder("adb", "shell", "dumpsys", "meminfo", packageAndPath.get(0))
						.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(String.valueOf(packageAndPath.get(1)))))
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();

				p.waitFor();

			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				LOGGER.info("Error",e);
				// An interrupt ends sampling, while an IOException, such as adb not being found,
				// is logged and the loop tries again at once.
				if (e instanceof InterruptedException)
					break;
			}
		

		}

	}
	/**
	 * Reads temporary file and takes the memory information accordingly based
	 * on the json
	 * 
	 * @return the package name and the path of the memory stats file
	 */

	private ArrayList<String> timelyFileReader() {

		BufferedReader br = null;
		FileReader fr = null;

		try {
			fr = new FileReader(new File("timelyfiles.json"));

		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.info("Error",e3);
			throw new UncheckedIOException(e3);
		}
		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		try (BufferedReader reader = br) {
			while ((current = br.readLine()) != null) {
				json = json + current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.info("Error",e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String memoryname = null;
		String directoryPath = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// Only the part after the first slash is kept: rootFolder "out", order 3,
			// currentpackage "com.a.b" and widgetname "Home/My Tab" give
			// out/3_C1_Application_com_a_b_widget_My_Tab.
			if (jObj.get("widgetname").toString().contains("/")) {

				String[] temp = jObj.get("widgetname").toString().split("/");

				directoryPath = jObj.get("rootFolder")

				+ File.separator + jObj.get("order")

				+ "_C1_Application_"

				+ jObj.get("currentpackage").toString()
						.replaceAll("\\.", "_")

						+ "_widget_"

						+ temp[1].replace(" ", "_");

			}

			else {

				directoryPath = jObj.get("rootFolder")

				+ File.separator + jObj.get("order")

				+ "_C1_Application_"

				+ jObj.get("currentpackage").toString()
						.replaceAll("\\.", "_")

						+ "_widget_"

						+ jObj.get("widgetname").toString()
								.replace(" ", "_");

			}

			// This also replaces spaces that came from rootFolder and order, which the branches
			// above leave untouched.
			directoryPath = directoryPath.replace(" ", "_");
			boolean success = makedirectory(directoryPath);
			System.out.println("making new directory:" + success);
			LOGGER.info("making new directory:" + success);
			LOGGER.debug("making new directory:" + success);
			if (success) {
				memoryname = directoryPath + File.separator + "MemoryStats.txt";
			} else {
				System.out.println("Unable To create logs");
				LOGGER.info("Unable To create logs");
				LOGGER.debug("Unable To create logs");
				throw new IllegalStateException("Unable To create logs: " + directoryPath);
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
			LOGGER.info("Error",e1);
			throw new IllegalStateException(e1);
		}

		ArrayList<String> packageAndPath = new ArrayList<String>();
		// The packagename key is what dumpsys queries, while currentpackage only shapes the
		// directory name.
		packageAndPath.add(jObj.get("packagename").toString());
		packageAndPath.add(memoryname);
		return packageAndPath;
	}

	/**
	 * Creates directory for logs
	 * 
	 * @param directoryPath
	 * @return whether the directory exists or was created
	 */
	private boolean makedirectory(String directoryPath) {
		File dir = new File(directoryPath);

		// An existing directory counts as success, so a later run for the same widget reuses it
		// and appends to its stats file.
		if (dir.isDirectory()) {
			return true;
		}

		// mkdir creates one level only, so rootFolder must already exist or timelyFileReader
		// throws.
		return dir.mkdir();

	}

	/**
	 * Reads the temporary file and takes memory information
	 * 
	 * @return the package name and the path of the memory file
	 */

	public ArrayList<String> overallFileReader() {
		BufferedReader br = null;
		FileReader fr = null;

		try {
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.info("Error",e3);
			throw new UncheckedIOException(e3);

		}
		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		try (BufferedReader reader = br) {
			while ((current = br.readLine()) != null) {
				json = json + current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.info("Error",e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String memoryname = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// No separator comes before "memory.txt", and no directory is created here: rootFolder
			// "out" with usecaseanme "login" gives out/loginmemory.txt.
			memoryname = (jObj.get("rootFolder") + File.separator
					+ jObj.get("usecaseanme") + "memory.txt");

		} catch (ParseException e1) {
			e1.printStackTrace();
			LOGGER.info("Error",e1);
			throw new IllegalStateException(e1);
		}

		ArrayList<String> packageAndPath = new ArrayList<String>();
		packageAndPath.add(jObj.get("packagename").toString());
		packageAndPath.add(memoryname);
		return packageAndPath;
	}

}
