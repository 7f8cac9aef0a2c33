package com.melnodex.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * This class contains the methods which have the implementation to take a
 * screenshot.
 */
public class ScreenshotUtility {
	private static final Logger LOGGER = Logger
			.getLogger(ScreenshotUtility.class);

	/**
	 * In this method the adb command to take a screenshot is invoked and the
	 * screenshot is saved in the sdcard. From the sdcard the screenshot file is
	 * pulled into the directory created by makedirectory method.
	 * 
	 * @param beforeafter
	 *            - this int telling whether to take screen before or after the
	 *            edit.
	 */
	public static void getScreenshot(int beforeafter) {
		String[] dirandPath = null;
		System.out.println("Executing Timely *********");
		LOGGER.info("Executing Timely *********");
		LOGGER.debug("Executing Timely *********");
		dirandPath = timelyFileReader(beforeafter);
		System.out.println("After Executing Timely-----------");
		LOGGER.info("After Executing Timely-----------");
		LOGGER.debug("After Executing Timely-----------");
		// timelyFileReader returns null, rather than throwing, when parsing or directory creation
		// fails. In that case no adb command runs.
		if (dirandPath == null) {
			System.out.println("null memory");
			LOGGER.info("null memory");
			LOGGER.debug("null memory");
			return;

		}
		try {
			System.out.println("creating process");
			LOGGER.info("creating process");
			LOGGER.debug("creating process");
			// The image is written on the device under /sdcard with the bare file name. It is
			// pulled into the host directory and then removed, so copies do not build up on the
			// device.
			Process p = new ProcessBuilder("adb", "shell", "screencap", "-p", "/sdcard/" + dirandPath[1])
					.inheritIO().start();
			// A timed waitFor returns after at most 3 s without stopping the process, and the next
			// command runs either way.
			p.waitFor(3000, TimeUnit.MILLISECONDS);
			p = new ProcessBuilder("adb", "pull", "/sdcard/" + dirandPath[1], dirandPath[0])
					.inheritIO().start();
			p.waitFor(3000, TimeUnit.MILLISECONDS);
			p = new ProcessBuilder("adb", "shell", "rm", "/sdcard/" + dirandPath[1])
					.inheritIO().start();
			p.waitFor(3000, TimeUnit.MILLISECONDS);
			System.out.println("screenshot created sucessfully");
			LOGGER.info("screenshot created sucessfully");
			LOGGER.debug("screenshot created sucessfully");
			Thread.sleep(2000);

		} catch (IOException | InterruptedException e) {
			// Errors, an interrupt included, are only logged, and the method returns normally.
			System.out.println("catch executed 3");
			LOGGER.error("Error", e);
			e.printStackTrace();

		}

	}

	/**
	 * 
	 * This method reads the timely file. Based on its content it will create
	 * a directory and a name for the screenshot taken.
	 * 
	 * @param beforeafter
	 * @return returns a String array containing the path where the screenshot
	 *         file will be saved and the name of the file to be saved in the
	 *         particular directory.
	 */

	private static String[] timelyFileReader(int beforeafter) {
		BufferedReader br = null;
		FileReader fr = null;

		try {
			fr = new FileReader(new File("timelyfiles.json"));

		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.error("Error", e3);
		}
		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		try (BufferedReader reader = br) {
			while ((current = br.readLine()) != null) {
				// Lines are joined without breaks, which JSON treats as whitespace.
				json = json + current;
			}
		} catch (IOException e2) {
			System.out.println("catch executed2");
			LOGGER.error("catch executed2", e2);
			e2.printStackTrace();
			LOGGER.error("Error", e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String directoryPath = null;
		String fileName = null;
		String[] dirandPath = new String[2];
		try {
			jObj = (JSONObject) jp.parse(json);
			if (jObj.get("widgetname").toString().contains("/")) {

				String[] temp = jObj.get("widgetname").toString().split("/");

				// Spaces in this path are replaced below, so the folder matches the one
				// MemoryMetrics and NetworkMetrics build.
				directoryPath = jObj.get("rootFolder")

				+ File.separator + jObj.get("order")

				+ "_C1_Application_"

				+ jObj.get("currentpackage").toString()
						.replaceAll("\\.", "_")

						+ "_widget_"

						+ temp[1];

				// The file name is the directory's last segment followed by beforeafter and
				// ".png". Order 3, package "com.example.app", widget "Clock" and beforeafter 1
				// give 3_C1_Application_com_example_app_widget_Clock1.png.
				fileName = jObj.get("order")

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

						+ jObj.get("widgetname");

				fileName = jObj.get("order")

						+ "_C1_Application_"

						+ jObj.get("currentpackage").toString()
								.replaceAll("\\.", "_")

								+ "_widget_"

								+ jObj.get("widgetname").toString()
										.replace(" ", "_");
			}
			directoryPath = directoryPath.replace(" ", "_");
			boolean success = makedirectory(directoryPath);
			System.out.println(directoryPath
					+ "ScrennshotUtility making new directory:" + success);
			LOGGER.info(directoryPath + "ScrennshotUtility making new directory:"
					+ success);
			LOGGER.debug(directoryPath
					+ "ScrennshotUtility making new directory:" + success);
			if (success) {

				System.out.println("returning file paths");
				LOGGER.info("returning file paths");
				LOGGER.debug("returning file paths");
				dirandPath[0] = directoryPath;

				System.out.println("returning file paths1");
				LOGGER.info("returning file paths1");
				LOGGER.debug("returning file paths1");
				// This is only the bare name; the caller prefixes it with /sdcard/ on the device.
				dirandPath[1] = fileName + beforeafter + ".png";
				System.out.println("firstValue:" + dirandPath[0] + "secondValue:" + dirandPath[1]);
				LOGGER.info("firstValue:" + dirandPath[0] + "secondValue:" + dirandPath[1]);
				LOGGER.debug("firstValue:" + dirandPath[0] + "secondValue:" + dirandPath[1]);
				return dirandPath;

			} else {
				System.out.println("Unable To create logs");
				LOGGER.info("Unable To create logs");
				LOGGER.debug("Unable To create logs");
			}

		} catch (ParseException e1) {
			System.out.println("catch executed1");
			LOGGER.error("catch executed1", e1);
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * This method will create a directory based on the directory path passed.
	 * 
	 * @param directoryPath
	 * @return a boolean value stating the result whether the directory made or
	 *         not
	 */
	private static boolean makedirectory(String directoryPath) {
		// mkdir creates only the last level, so rootFolder must already exist. A plain file at
		// this path gives false.
		File dir = new File(directoryPath);

		if (dir.isDirectory()) {
			return true;
		}

		return dir.mkdir();

	}

}
