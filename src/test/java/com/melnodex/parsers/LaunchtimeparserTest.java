/*
 * Launchtimeparser reads the use case name from tempfiles.json in the working directory and parses
 * <usecase>launchtimeparsed.txt. A missing tempfiles.json must raise FileNotFoundException.
 */
package com.melnodex.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melnodex.OpenFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.junit.Test;

public class LaunchtimeparserTest {
	@Test
	public void givesTheRunAndItsLaunchTimeOnceForAFileOfSeveralRuns() throws Exception {
		Files.writeString(Paths.get("tempfiles.json"), "{\"usecaseanme\":\"Parser-Test\"}");
		// A header and two runs with CRLF line ends.
		Files.writeString(Paths.get("Parser-Testlaunchtimeparsed.txt"),
				"RUNID  launchres      page1      page2     page3 \r\n 1        120          0          0         0\r\n 2        95          0          0         0\r\n");

		ArrayList launch = Launchtimeparser.parselaunchtoJSON();

		assertEquals(0, OpenFiles.under(new File("tempfiles.json")));
		// Two elements: the first holds the run id of the last run, 2, and the second holds its
		// launch time, 95.
		assertEquals(2, launch.size());
		assertEquals(2L, ((JSONObject) launch.get(0)).get("runid"));
		assertEquals(95L, ((JSONObject) launch.get(1)).get("launchtime"));
	}

	@Test
	public void aMissingUseCaseFileIsReportedAsMissing() throws Exception {
		Files.deleteIfExists(Paths.get("tempfiles.json"));

		assertThrows(FileNotFoundException.class, Launchtimeparser::parselaunchtoJSON);
	}
}
