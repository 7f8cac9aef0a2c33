/*
 * Feeds NetworkParser hand-written netstats dumps and checks the deltas, averages and maxima it
 * reports. It also checks the all-zero result for an empty file and for a single sample.
 */
package com.melnodex.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * acct_tag_hex comes before uid_tag_int, as in the dumps the parser reads.
	 */
	static final String HEADER = "idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets\n";

	@Test
	public void sumsTheUntaggedRowsOfTheUidAndKeepsTheDeltaOfEachSample() throws Exception {
		File stats = tmp.newFile();
		// Sample 1: rows 2 and 3 (cnt_set 1 counts too) give 1100 rx and 500 tx; the tagged row
		// and uid 10002 are skipped. Sample 2: 1600+300 = 1900 rx and 600 tx. Sample 3: 2300 rx
		// and 600 tx.
		Files.writeString(stats.toPath(), HEADER
				+ "2 wlan0 0x0 10001 0 1000 5 400 3\n"
				+ "3 wlan0 0x0 10001 1 100 1 100 1\n"
				+ "4 wlan0 0x3e8 10001 0 1000 5 400 3\n"
				+ "5 wlan0 0x0 10002 0 9999 9 9999 9\n"
				+ HEADER
				+ "2 wlan0 0x0 10001 0 1600 8 500 4\n"
				+ "3 rmnet0 0x0 10001 0 300 2 100 1\n"
				+ "4 wlan0 0x3e8 10001 0 5000 5 400 3\n"
				+ HEADER
				+ "2 wlan0 0x0 10001 0 2000 8 500 4\n"
				+ "3 rmnet0 0x0 10001 0 300 2 100 1\n");

		ArrayList network = NetworkParser.parseNetworkToJSON(stats.getPath(), "10001");

		JSONObject details = (JSONObject) network.get(0);
		// Three samples give two deltas: 800/100, then 400/0.
		assertEquals(2, details.size());
		assertEquals(800L, ((JSONObject) details.get("1s")).get("rx"));
		assertEquals(100L, ((JSONObject) details.get("1s")).get("tx"));
		assertEquals(400L, ((JSONObject) details.get("2s")).get("rx"));
		assertEquals(0L, ((JSONObject) details.get("2s")).get("tx"));
		JSONObject summary = (JSONObject) network.get(1);
		// (800+400)/2 = 600 rx and (100+0)/2 = 50 tx; the maxima are 800 and 100.
		assertEquals(600L, summary.get("averagerx"));
		assertEquals(50L, summary.get("averagetx"));
		assertEquals(800L, summary.get("maxrx"));
		assertEquals(100L, summary.get("maxtx"));
	}

	@Test
	public void anEmptyFileOrASingleSampleGivesZeros() throws Exception {
		File stats = tmp.newFile();
		// No header gives no sample, and one header gives a baseline with no delta; both end with
		// an empty details object and zero averages.
		for (String content : new String[] { "", HEADER + "2 wlan0 0x0 10001 0 1000 5 400 3\n" }) {
			Files.writeString(stats.toPath(), content);
			ArrayList network = NetworkParser.parseNetworkToJSON(stats.getPath(), "10001");
			assertTrue(((JSONObject) network.get(0)).isEmpty());
			assertEquals(0L, ((JSONObject) network.get(1)).get("averagerx"));
			assertEquals(0L, ((JSONObject) network.get(1)).get("maxtx"));
		}
	}
}
