/*
 * Checks that Elasticsearch.searchES leaves no client thread running and no handle open on
 * tempfiles.json. It also checks that a host that cannot be resolved ends in
 * IllegalStateException. The search reads its rootFolder from tempfiles.json in the working
 * directory, pointed at a temporary folder.
 */
package com.melnodex.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melnodex.OpenFiles;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElasticsearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static long clientThreads() {
		// Counts the live threads whose names start with "elasticsearch[".
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("elasticsearch[")).count();
	}

	@Test
	public void aSearchLeavesNoClientRunning() throws Exception {
		tmp.newFolder("NFTmobile");
		// Written to the working directory, where searchES reads it.
		try (FileWriter fw = new FileWriter("tempfiles.json")) {
			fw.write("{\"rootFolder\":\"" + tmp.getRoot() + "\"}");
		}
		long before = clientThreads();

		new Elasticsearch().searchES();

		assertEquals(before, clientThreads());
		assertEquals(0, OpenFiles.under(new File("tempfiles.json")));
	}

	@Test
	public void anUnknownHostIsReportedAsSuch() {
		String saved = Elasticsearch.hostname;
		// The reserved .invalid domain never resolves; hostname is static, so it is restored in
		// finally for the other tests.
		Elasticsearch.hostname = "no-such-host.invalid";
		try {
			assertThrows(IllegalStateException.class, () -> new Elasticsearch().searchES());
		} finally {
			Elasticsearch.hostname = saved;
		}
	}
}
