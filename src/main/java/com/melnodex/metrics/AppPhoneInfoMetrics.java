/*
 * Captures the device's system properties into a text file named per use case. metricsStart reads
 * tempfiles.json, builds the output name from rootFolder and usecaseanme, then runs adb shell
 * getprop and waits for it to finish.
 */
package com.melnodex.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AppPhoneInfoMetrics {
	private static final Logger LOGGER = Logger.getLogger(AppPhoneInfoMetrics.class);

	public static void metricsStart() throws IOException {
		BufferedReader br = null;
		FileReader fr = null;
		try {
			// A missing tempfiles.json is logged and rethrown to the caller as a checked
			// exception, while read errors below are only logged.
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			LOGGER.error("error", fileNotFoundException);
			throw fileNotFoundException;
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
			LOGGER.error("error", ioException);
		}

		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String phoneinfoname = null;
		try {
			jObj = (JSONObject) jp.parse(json);
			// No separator is placed between usecaseanme and the suffix, so rootFolder "out" and
			// usecaseanme "login" give out/loginphoneinfo.txt. A missing key becomes the text
			// "null".
			phoneinfoname = jObj.get("rootFolder") + File.separator + jObj.get("usecaseanme") + "phoneinfo.txt";

		} catch (ParseException parseException) {
			parseException.printStackTrace();
			LOGGER.error("error", parseException);
			throw new IllegalStateException(parseException);
		}
		try {
			// Redirect.to truncates any earlier file, so each call keeps only the latest getprop
			// output. adb's error stream goes to this JVM's console.
			Process p = new ProcessBuilder("adb", "shell", "getprop")
					.redirectOutput(ProcessBuilder.Redirect.to(new File(String.valueOf(phoneinfoname))))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			LOGGER.error("error", e);
		}
	}

}
