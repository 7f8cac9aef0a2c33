/*
 * Reads a netstats text file made of repeated dumps, each starting with a header line. For every
 * dump it sums the rx and tx bytes of the uid's untagged rows. It then reports the change between
 * each pair of successive dumps, with their average and maximum. The result is a two-element list:
 * a per-second object keyed "1s", "2s" and so on, then a summary object.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class NetworkParser {
	private static final Logger LOGGER = Logger.getLogger(NetworkParser.class);

	/* Each xt_qtaguid dump appended to the file is one sample; the uid's untagged rows are summed per sample
	 * and, the counters being cumulative, each second holds the delta since the previous sample */
	@SuppressWarnings("unchecked")
	public static ArrayList parseNetworkToJSON(String filename, String uid) throws IOException {
		// The reader is closed in the finally block below even when a line fails to parse.
		BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
		ArrayList<long[]> samples = new ArrayList<long[]>();
		List<String> header = null;
		// Indexes are read from each header rather than fixed, so the column order may differ
		// between files.
		int uidIndex = 0, tagIndex = 0, rxIndex = 0, txIndex = 0;
		String sCurrentLine;
		try {
		while ((sCurrentLine = br.readLine()) != null) {
			List<String> words = Arrays.asList(sCurrentLine.trim().split("\\s+"));
			if (words.contains("uid_tag_int")) {
				header = words;
				uidIndex = header.indexOf("uid_tag_int");
				tagIndex = header.indexOf("acct_tag_hex");
				rxIndex = header.indexOf("rx_bytes");
				txIndex = header.indexOf("tx_bytes");
				// Every header opens a zeroed sample, so a dump with no matching rows still counts
				// as a sample of 0 rx and 0 tx.
				samples.add(new long[2]);
			} else if (header != null && words.size() == header.size()
					&& words.get(uidIndex).equals(uid) && words.get(tagIndex).equals("0x0")) {
				// Rows before the first header, rows whose column count differs from the header,
				// other uids and tagged rows are skipped; rows of every interface and cnt_set are
				// added together.
				long[] sample = samples.get(samples.size() - 1);
				sample[0] += Long.parseLong(words.get(rxIndex));
				sample[1] += Long.parseLong(words.get(txIndex));
			}
		}
		} finally {
			br.close();
		}

		JSONObject networkDetails = new JSONObject();
		long totalrx = 0, totaltx = 0, maxrx = 0, maxtx = 0;
		// The first sample is only a baseline, so n samples give n-1 entries; for sums of 1100,
		// 1900 and 2300 rx, "1s" gets 800 and "2s" gets 400.
		for (int i = 1; i < samples.size(); i++) {
			long rx = samples.get(i)[0] - samples.get(i - 1)[0];
			long tx = samples.get(i)[1] - samples.get(i - 1)[1];
			JSONObject eachSecond = new JSONObject();
			eachSecond.put("rx", rx);
			eachSecond.put("tx", tx);
			// JSONObject is a map, so these keys come out in no numeric order.
			networkDetails.put(i + "s", eachSecond);
			totalrx += rx;
			totaltx += tx;
			maxrx = Math.max(maxrx, rx);
			maxtx = Math.max(maxtx, tx);
		}
		JSONObject average = new JSONObject();
		// Integer division by the number of deltas, e.g. (800+400)/2 = 600; with fewer than two
		// samples it is 0 and nothing is divided.
		average.put("averagerx", networkDetails.isEmpty() ? 0L : totalrx / networkDetails.size());
		average.put("averagetx", networkDetails.isEmpty() ? 0L : totaltx / networkDetails.size());
		// The maxima start at 0, so a negative delta never becomes the maximum.
		average.put("maxrx", maxrx);
		average.put("maxtx", maxtx);
		LOGGER.info("network " + networkDetails + average);

		ArrayList<JSONObject> parselist = new ArrayList<JSONObject>();
		parselist.add(networkDetails);
		parselist.add(average);
		return parselist;
	}
}
