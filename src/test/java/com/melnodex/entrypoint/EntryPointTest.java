/*
 * Each test empties srrequesttable and queues one request with example/queue.sh, which sets up
 * target/work/requests/<id>. It then runs EntryPoint.main and checks the row's status and the
 * files that were written. Ids carry the current time in milliseconds, so a rerun does not meet
 * earlier folders.
 */
package com.melnodex.entrypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melnodex.db.DBConnection;
import com.melnodex.elasticsearch.Elasticsearch;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.SessionNotCreatedException;

/* Runs queued requests through EntryPoint.main against MariaDB, Elasticsearch and the stand-ins of start-services.sh */
public class EntryPointTest {

	/**
	 * Relative to the working directory and passed to queue.sh as CLINIC_WORK.
	 */
	static final File WORK = new File("target/work");

	@Before
	public void emptyTheQueue() throws Exception {
		try (Connection connection = new DBConnection().getConnection()) {
			connection.createStatement().executeUpdate("delete from srrequesttable");
		}
	}

	static File queue(String id, String... apk) throws Exception {
		ProcessBuilder queue = new ProcessBuilder("bash", "example/queue.sh", id).inheritIO();
		// Apk paths are appended after the id.
		queue.command().addAll(java.util.Arrays.asList(apk));
		queue.environment().put("CLINIC_WORK", WORK.getPath());
		// The script must exit with code 0.
		assertEquals(0, queue.start().waitFor());
		return new File(WORK, "requests/" + id).getAbsoluteFile();
	}

	static String status(String id) throws Exception {
		try (Connection connection = new DBConnection().getConnection()) {
			PreparedStatement select = connection.prepareStatement("select status from srrequesttable where srRequestId=?");
			select.setString(1, id);
			ResultSet rs = select.executeQuery();
			// Reads the first row only.
			rs.next();
			return rs.getString(1);
		}
	}

	static Object json(File file) throws Exception {
		return new JSONParser().parse(new FileReader(file));
	}

	@Test
	public void aQueuedRequestRunsThroughEveryJob() throws Exception {
		String id = "RUN" + System.currentTimeMillis();
		File folder = queue(id);

		EntryPoint.main(new String[0]);

		assertEquals("Completed", status(id));
		JSONObject result = (JSONObject) json(new File(folder, id + "_result.json"));
		assertEquals("success", result.get("passfail"));
		// The request URL is qaurl followed by the id and "/NFTmobile/".
		assertEquals(PropertyLoader.getInstance().qaurl + id + "/NFTmobile/", result.get("RequestUrl"));
		assertTrue(Files.readString(new File(folder, "App-Launchlaunch.txt").toPath()).contains("ThisTime:"));
		JSONObject mobile = (JSONObject) json(new File(folder, "NFTmobile/mobile.json"));
		assertTrue(mobile.toString().contains("App-Navigation") && mobile.toString().contains("launchtime")
				&& mobile.toString().contains("averagerx"));
		JSONArray individual = (JSONArray) json(new File(folder, "NFTmobile/individual.json"));
		// Four widget entries, each with two screenshots and GPU data.
		assertEquals(4, individual.size());
		for (Object widget : individual) {
			assertEquals(2, ((JSONArray) ((JSONObject) widget).get("screenshots")).size());
			assertTrue(((JSONObject) widget).containsKey("gpu"));
		}
		assertEquals("com.melnodex.sample", ((JSONObject) json(new File(folder, "NFTmobile/sast.json"))).get("package"));
		assertTrue(new File(folder, id + "_charles.har").exists());
		assertTrue(new File(folder, "nftl1.mp4").exists() && new File(folder, "nftc1.mp4").exists());
		File copied = new File(WORK, "final/" + id + "/NFTmobile/individual.json");
		assertEquals(new File(folder, "NFTmobile/individual.json").length(), copied.length());
		assertTrue(new File(WORK, "final/" + id + "/NFTmobile/index.html").exists());
		// apkuninstall.txt in the working directory holds the uninstall output.
		assertTrue(Files.readString(new File("apkuninstall.txt").toPath()).contains("Success"));
	}

	@Test
	public void anApkThatFailsToInstallEndsInErrorWithAdbsMessage() throws Exception {
		String id = "BAD" + System.currentTimeMillis();
		// A plain text file with an .apk name, so the install fails while parsing it.
		File notAnApk = new File(WORK, "not-an-apk.apk");
		WORK.mkdirs();
		Files.writeString(notAnApk.toPath(), "not a zip");
		File folder = queue(id, notAnApk.getPath());

		EntryPoint.main(new String[0]);

		assertEquals("Error", status(id));
		JSONObject result = (JSONObject) json(new File(folder, id + "_result.json"));
		assertEquals("failure", result.get("passfail"));
		// The result must carry adb's own failure text.
		assertTrue(result.get("messsage").toString().startsWith("Failure [INSTALL_PARSE_FAILED_NOT_APK"));
	}

	@Test
	public void aRequestWhoseApkIsMissingEndsInError() throws Exception {
		String id = "MISSING" + System.currentTimeMillis();
		File folder = queue(id);
		// With the apk deleted and the static request left by an earlier test cleared, main has to
		// read this request afresh and fail on the missing file.
		new File(folder, "app.apk").delete();
		EntryPoint.initialRequestJson = null;

		EntryPoint.main(new String[0]);

		assertEquals("Error", status(id));
		assertEquals("failure", ((JSONObject) json(new File(folder, id + "_result.json"))).get("passfail"));
	}

	@Test
	public void anEmptyQueueEndsTheRun() throws Exception {
		// Passes as long as main returns without throwing when the queue is empty.
		EntryPoint.main(new String[0]);
	}

	@Test
	public void charlesSavesTheSessionWhenTheCrawlCannotStart() throws Exception {
		String id = "NOACT" + System.currentTimeMillis();
		File folder = queue(id);
		File request = new File(folder, id + ".json");
		// Pointing the request at an activity that does not exist keeps the Selenium session from
		// starting.
		Files.writeString(request.toPath(), Files.readString(request.toPath()).replace(".MainActivity", ".Missing"));

		assertThrows(SessionNotCreatedException.class, () -> EntryPoint.main(new String[0]));

		// The Charles session is still saved after the crawl fails.
		assertTrue(new File(folder, id + "_charles.har").exists());
	}

	@Test
	public void aRunWhoseLaunchMetricsFailStaysInError() throws Exception {
		String id = "NOES" + System.currentTimeMillis();
		queue(id);
		int port = Elasticsearch.port;
		// Nothing listens on port 1, so the launch metrics cannot reach Elasticsearch; the static
		// port is restored in finally.
		Elasticsearch.port = 1;
		try {
			assertThrows(NoNodeAvailableException.class, () -> EntryPoint.main(new String[0]));
		} finally {
			Elasticsearch.port = port;
		}

		assertEquals("Error", status(id));
	}
}
