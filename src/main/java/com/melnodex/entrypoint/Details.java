/*
 * Runs aapt list -a on an APK, sends its dump to the given file, waits for the process to finish,
 * then scans the file line by line for the package name and the launcher activity name. Returns a
 * two-element list, package first and activity second, with an empty string for a name that was
 * not found.
 */
package com.melnodex.entrypoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Details {
	private static final Logger LOGGER = Logger.getLogger(Details.class);
	@SuppressWarnings({ "resource" })
	public static ArrayList<String> manifestDetails(String appName, String fileName)
			throws InterruptedException, IOException {
		// aapt must be on the PATH. Its error output is inherited by this JVM's console, not
		// written to the file.
		ProcessBuilder pb = new ProcessBuilder("aapt", "list", "-a", appName);
		pb.redirectOutput(new File(fileName));
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		System.out.println("Waiting for batch file ...");
		LOGGER.info("Waiting for batch file ...");
		LOGGER.debug("Waiting for batch file ...");
		// Waiting before reading ensures the dump file is complete, and a nonzero exit code stops
		// the method before any parsing.
		p.waitFor();
		if (p.exitValue() != 0)
			throw new IOException("aapt could not list " + appName);
		System.out.println("Batch file done.");
		LOGGER.info("Batch file done.");
		LOGGER.debug("Batch file done.");

		File details = new File(fileName);
		BufferedReader br = new BufferedReader(new FileReader(details));
		String sCurrentLine = null;
		String packageName = "";
		String launchActivityName = "";
		boolean launch = false;
		boolean launcher = false;
		try {
		while ((sCurrentLine = br.readLine()) != null) {
			// Example: A: package="com.x.app" (Raw: ...) becomes "com.x.app" (Raw: ...) after the
			// replace, and the loop collects everything between index 1 and the next quote, giving
			// com.x.app.
			if (sCurrentLine.contains("A: package=")) {
				sCurrentLine = sCurrentLine.replace("A: package=", "").trim();
				// The first character (the opening quote) is skipped
				for (int i = 0; i < sCurrentLine.length(); i++) {
					if (i != 0) {
						if (sCurrentLine.charAt(i) == '"')
							break;
						packageName = packageName + sCurrentLine.charAt(i);
					}
				}
			}
			// Each activity element clears the captured name and arms capture until a LAUNCHER
			// category line is seen. After that, later activities are ignored, so the result is
			// the activity declared just before the first LAUNCHER category.
			if (sCurrentLine.contains("E: activity") && !launcher) {
				launch = true;
				launchActivityName = "";
			}
			if (sCurrentLine.contains("android.intent.category.LAUNCHER"))
				launcher = true;
			// counter counts quotes. Characters are appended while it is 1, which includes the
			// closing quote, and that quote is stripped below. For
			// android:name(0x01010003)="com.x.Main" the result is com.x.Main.
			if (sCurrentLine.contains("A: android:name") && launch) {
				launch = false;
				sCurrentLine = sCurrentLine.trim();
				int counter = 0;
				for (int i = 0; i < sCurrentLine.length(); i++) {
					if (counter != 0 && counter != 2) {
						launchActivityName =
								launchActivityName + sCurrentLine.charAt(i);
					}
					if (sCurrentLine.charAt(i) == '"')
						counter++;
					if (counter == 2)
						break;
				}
				launchActivityName = launchActivityName.replace("\"", "");

			}

		}
		} finally {
			br.close();
		}
		ArrayList<String> manifest=new ArrayList<String>();
		manifest.add(packageName);
		manifest.add(launchActivityName);
		return manifest;
	}



}
