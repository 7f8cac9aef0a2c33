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

/**
 * Auto Driver for taking network metrics.
 */
public class NetworkMetrics implements Runnable {

	private static final Logger LOGGER = Logger
			.getLogger(NetworkMetrics.class);

	private boolean overall;

	public NetworkMetrics(boolean overall) {
		this.overall = overall;
	}

	/**
	 * Run flag, written by setStart from another thread and volatile so the loop sees the change.
	 * If it is false when run starts, no reading is taken.
	 */
	private volatile boolean value = false;

	public void setStart(Boolean value) {
		this.value = value;
	}

	/**
	 * This method executes the command to take network metrics at every two
	 * seconds. The loop keeps running while the flag 'value' is true to get
	 * the ongoing network metrics.
	 */

	@Override
	public void run() {
		// The path is built before the loop, so a missing or malformed JSON file ends run with an
		// unchecked exception.
		String networkname = null;
		if (overall) {
			networkname = overallFileReader();
		} else {
			System.out.println("Executing Network Timely ");
			LOGGER.info("Executing Network Timely ");
			LOGGER.debug("Executing Network Timely ");
			networkname = timelyFileReader();
		}
		while (value) {

			try {

				// Each reading of the stats file is appended, so the output file holds one block
				// per reading in time order.
				Process p = new ProcessBuilder("adb", "shell", "cat", "/proc/net/xt_qtaguid/stats")
						.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(String.valueOf(networkname))))
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();

				p.waitFor();
				// The pause comes after the command, so readings are 2 s plus command time apart.
				// An interrupt during the pause also ends the loop.
				Thread.sleep(2000);

			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				LOGGER.error("Error",e);
				if (e instanceof InterruptedException)
					break;
			}

		}

	}

	/**
	 * This method reads the timely file and builds the path of the network
	 * stats file from the data present in it.
	 * 
	 * @return name of the file
	 */
	private String timelyFileReader() {
		BufferedReader br = null;
		FileReader fr = null;

		try {
			fr = new FileReader(new File("timelyfiles.json"));

		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.error("Error",e3);
			throw new UncheckedIOException(e3);
		}
		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		try (BufferedReader reader = br) {
			// Lines are joined without breaks, which JSON treats as whitespace. On a read error,
			// parsing goes on with the partial text.
			while ((current = br.readLine()) != null) {
				json = json + current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.error("Error",e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String networkname = null;
		String directoryPath = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// The directory is built exactly as in MemoryMetrics, so both stats files land in the
			// same folder.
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

			directoryPath = directoryPath.replace(" ", "_");
			boolean success = makedirectory(directoryPath);
			System.out.println("making new directory:" + success);
			LOGGER.info("making new directory:" + success);
			LOGGER.debug("making new directory:" + success);
			if (success) {
				networkname = directoryPath + File.separator + "Netstats.txt";
			} else {
				System.out.println("Unable To create logs");
				LOGGER.info("Unable To create logs");
				LOGGER.debug("Unable To create logs");
				throw new IllegalStateException("Unable To create logs: " + directoryPath);
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
			LOGGER.error("Error",e1);
			throw new IllegalStateException(e1);
		}

		return networkname;
	}

	/**
	 * This method will create a directory based on the directory path passed.
	 * 
	 * @param directoryPath
	 * @return a boolean value stating the result whether the directory made or
	 *         not
	 */
	private boolean makedirectory(String directoryPath) {
		// mkdir creates only the last level, so rootFolder must already exist.
		File dir = new File(directoryPath);

		if (dir.isDirectory()) {
			return true;
		}

		return dir.mkdir();

	}

	/**
	 * This method processes the temporary file.
	 * 
	 * @return name of the file
	 */
	public String overallFileReader() {
		BufferedReader br = null;
		FileReader fr = null;

		try {
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.error("Error",e3);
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
			LOGGER.error("Error",e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String networkname = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// This uses the same naming as the memory file, so usecaseanme "login" gives
			// out/loginNetstats.txt.
			networkname = (jObj.get("rootFolder") + File.separator
					+ jObj.get("usecaseanme") + "Netstats.txt");

		} catch (ParseException e1) {
			e1.printStackTrace();
			LOGGER.error("Error",e1);
			throw new IllegalStateException(e1);
		}

		return networkname;
	}

}
