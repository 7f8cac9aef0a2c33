/*
 * Finds the app and activity in the foreground by dumping the device's activity state over adb
 * into runningActivities.txt, then scanning that file. dumpRunningActivity runs the dump and then
 * calls parseRunningActivity. If the dump fails, only a log entry is written and whatever file is
 * already present gets parsed.
 */
package com.melnodex.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CurrentPackage {
	private static final Logger LOGGER = Logger.getLogger(CurrentPackage.class);

	public static ArrayList<String> dumpRunningActivity() {
		try {
			// Redirecting to a File replaces any earlier dump rather than appending to it.
			Process p = new ProcessBuilder("adb", "shell", "dumpsys", "activity", "activities")
					.redirectOutput(new File("runningActivities.txt"))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			LOGGER.info("error", e);
		}
		return parseRunningActivity();
	}

	private static ArrayList<String> parseRunningActivity() {
		File runningActivitiesFile = new File("runningActivities.txt");
		String[] packageActivity = null;
		try (BufferedReader br = new BufferedReader(new FileReader(runningActivitiesFile))) {
			String parsedActivity = "";
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// Every matching line overwrites parsedActivity, so the last focused-activity line
				// in the dump wins.
				if (sCurrentLine.contains("mFocusedActivity:")) {
					sCurrentLine = sCurrentLine.trim();
					System.out.println(sCurrentLine);
					LOGGER.info(sCurrentLine);
					LOGGER.debug(sCurrentLine);
					StringTokenizer s = new StringTokenizer(sCurrentLine);
					// The token after the user id "u0" is "package/activity"
					while (s.hasMoreTokens()) {
						if (s.nextToken().equals("u0")) {
							parsedActivity = s.nextToken();
							break;
						}
					}
				}
			}
			System.out.println(parsedActivity);
			LOGGER.info(parsedActivity);
			LOGGER.debug(parsedActivity);
			// Appending "/" and using limit -1 guarantee that index 1 exists. "com.app/.Main"
			// gives ["com.app", ".Main", ""], and an empty result when nothing matched gives ["",
			// ""], which yields "" and "/" below.
			packageActivity = (parsedActivity + "/").split("/", -1);
			System.out.println(packageActivity);
			LOGGER.info(packageActivity);
			LOGGER.debug(packageActivity);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.info("error", e);
		}

		System.out.println("PackageName:" + packageActivity[0] + "\nCurrentActivity:" + packageActivity[0] + "/"
				+ packageActivity[1]);
		LOGGER.info("PackageName:" + packageActivity[0] + "\nCurrentActivity:" + packageActivity[0] + "/"
				+ packageActivity[1]);
		LOGGER.debug("PackageName:" + packageActivity[0] + "\nCurrentActivity:" + packageActivity[0] + "/"
				+ packageActivity[1]);
		// Index 0 is the package name and index 1 the package/activity pair, for example com.app
		// and com.app/.Main.
		ArrayList<String> packageAndActivity = new ArrayList<String>();
		packageAndActivity.add(packageActivity[0]);
		packageAndActivity.add(packageActivity[0] + "/" + packageActivity[1]);
		return packageAndActivity;

	}
}
