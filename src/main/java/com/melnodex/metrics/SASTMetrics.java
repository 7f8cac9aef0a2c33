/*
 * Checks the request's APK and writes the result as JSON into the request's NFTmobile folder. The
 * manifest details step runs inside the log call, before appinfo reads the same manifest path.
 */
package com.melnodex.metrics;

import com.melnodex.entrypoint.Details;
import com.melnodex.entrypoint.EntryPoint;
import com.melnodex.parsers.AppPhoneInfoParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/* Static check of the request's APK: its manifest dumped with aapt, the findings written into NFTmobile */
public class SASTMetrics {
	private static final Logger LOGGER = Logger.getLogger(SASTMetrics.class);

	public static void startSast() throws IOException, InterruptedException {
		// get returns an Object, so a missing key puts the text "null" into the path.
		String apk = EntryPoint.initialRequestJson.get("FolderPath") + File.separator
				+ EntryPoint.initialRequestJson.get("APKFileName");
		String manifest = AppPhoneInfoParser.pathName();
		LOGGER.info("SAST of " + apk + ": " + Details.manifestDetails(apk, manifest));
		JSONObject findings = AppPhoneInfoParser.appinfo(manifest);
		// The NFTmobile folder must already exist, or FileWriter throws IOException; an earlier
		// sast.json is overwritten.
		FileWriter fw = new FileWriter(EntryPoint.rootFolder + File.separator + "NFTmobile" + File.separator + "sast.json");
		fw.write(findings.toJSONString());
		fw.flush();
		fw.close();
	}
}
