/*
 * Before each test, aapt builds a minimal APK from example/AndroidManifest.xml. The tests check
 * that Details.manifestDetails returns the package and launch activity and rejects a file aapt
 * cannot list. They also check that SASTMetrics.startSast writes sast.json and the manifest dump
 * and leaves no file open.
 */
package com.melnodex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melnodex.OpenFiles;
import com.melnodex.entrypoint.Details;
import com.melnodex.entrypoint.EntryPoint;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SASTMetricsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File apk;

	@Before
	public void buildTheSampleApk() throws Exception {
		apk = new File(tmp.getRoot(), "app.apk");
		// Needs aapt on the PATH and framework-res.apk at this path; -f overwrites an earlier APK.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "example/AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
	}

	@Test
	public void manifestDetailsGivesThePackageAndTheLaunchActivity() throws Exception {
		assertEquals(Arrays.asList("com.melnodex.sample", ".MainActivity"),
				Details.manifestDetails(apk.getPath(), new File(tmp.getRoot(), "manifest.txt").getPath()));
	}

	@Test
	public void aFileThatAaptCannotListIsAnError() throws Exception {
		File text = tmp.newFile("notes.txt");

		// A text file makes aapt fail, and the failure reaches the caller as IOException.
		assertThrows(IOException.class, () -> Details.manifestDetails(text.getPath(), new File(tmp.getRoot(), "manifest.txt").getPath()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theFindingsOfTheRequestsApkAreWrittenIntoTheReportFolder() throws Exception {
		JSONObject usecase = new JSONObject();
		usecase.put("rootFolder", tmp.getRoot().getPath());
		usecase.put("usecaseanme", "App-Launch");
		// startSast reads the report root and the use case name from tempfiles.json in the working
		// directory.
		try (FileWriter fw = new FileWriter("tempfiles.json")) {
			fw.write(usecase.toJSONString());
		}
		JSONObject request = new JSONObject();
		request.put("FolderPath", tmp.getRoot().getPath());
		request.put("APKFileName", "app.apk");
		// The request is static state that gives startSast the APK's folder and file name.
		EntryPoint.initialRequestJson = request;
		EntryPoint.rootFolder = tmp.getRoot().getPath();
		// sast.json is written into NFTmobile, so the folder must exist first.
		tmp.newFolder("NFTmobile");

		SASTMetrics.startSast();

		// Counts the handles left on anything under the temp folder and on tempfiles.json; both
		// must be 0.
		assertEquals(0, OpenFiles.under(tmp.getRoot()) + OpenFiles.under(new File("tempfiles.json")));

		JSONObject findings = (JSONObject) new JSONParser().parse(new FileReader(new File(tmp.getRoot(), "NFTmobile/sast.json")));
		assertEquals("com.melnodex.sample", findings.get("package"));
		assertEquals("1.0", findings.get("versionName"));
		// json-simple reads whole numbers as Long, hence 21L.
		assertEquals(21L, findings.get("minSdkVersion"));
		assertEquals(28L, findings.get("targetSdkVersion"));
		assertEquals(-1L, findings.get("debuggable"));
		assertEquals(-1L, findings.get("allowBackup"));
		assertTrue(findings.get("uses-permission").toString().contains("android.permission.INTERNET"));
		// The manifest dump is named after the use case, e.g. App-Launchmanifest.txt.
		assertTrue(new File(tmp.getRoot(), "App-Launchmanifest.txt").length() > 0);
	}
}
