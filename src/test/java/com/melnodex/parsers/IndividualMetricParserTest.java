/*
 * Builds a report tree with one widget folder full of metric files and a second holding only an
 * empty GpuStats.txt. The tree also has an NFTmobile folder with index.html and a cpu file at the
 * root. Only the full widget folder may produce an entry, with values computed from two samples of
 * each kind. The helpers write text in the forms the CPU, memory and GPU parsers read.
 */
package com.melnodex.parsers;

import static org.junit.Assert.assertEquals;

import com.melnodex.OpenFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndividualMetricParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String APP = "com.melnodex.sample";

	/**
	 * Top output with a system_server row next to the app's row, so only the row of APP should
	 * count.
	 */
	static String top(int cpu, int threads) {
		return "User 1%, System 0%, IOW 0%, IRQ 0%\n\n  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name\n"
				+ "  881  0   0% S    40 900000K  80000K  fg system   system_server\n"
				+ " 3859  0 " + cpu + "% S " + threads + " 252704K  22984K  fg u0_a1    " + APP + "\n";
	}

	/**
	 * A meminfo block whose TOTAL row holds the Pss value.
	 */
	static String meminfo(int total) {
		return "** MEMINFO in pid 3859 [" + APP + "] **\n                   Pss  Private\n        TOTAL    " + total + "    12000\n";
	}

	/**
	 * A gfxinfo block with a running total of frames.
	 */
	static String gfxinfo(int frames, int janky) {
		return "Applications Graphics Acceleration Info:\n** Graphics info for pid 3859 [" + APP + "] **\n"
				+ "Total frames rendered: " + frames + "\nJanky frames: " + janky + " (10.00%)\n"
				+ "90th percentile: 12ms\nHISTOGRAM: 5ms=3 6ms=1\n";
	}

	@Test
	public void eachWidgetFolderBecomesOneEntryWithItsMetricsAndScreenshots() throws Exception {
		File root = tmp.getRoot();
		File widget = tmp.newFolder("1_C1_Application__MainActivity_widget_");
		// CPU of 4 then 6 and threads of 12 then 14 give "2s" = 6 and an average of (12+14)/2 = 13
		// threads.
		Files.writeString(new File(widget, "CpuStats.txt").toPath(), top(4, 12) + top(6, 14));
		// Memory of 2000 then 3000 gives an average of 2500.
		Files.writeString(new File(widget, "MemoryStats.txt").toPath(), meminfo(2000) + meminfo(3000));
		Files.writeString(new File(widget, "Netstats.txt").toPath(),
				NetworkParserTest.HEADER + "2 wlan0 0x0 10001 0 100 1 50 1\n" + NetworkParserTest.HEADER + "2 wlan0 0x0 10001 0 400 2 90 2\n");
		// Frames of 10 then 25 give a total of 25 and 15 frames in the second interval.
		Files.writeString(new File(widget, "GpuStats.txt").toPath(), gfxinfo(10, 1) + gfxinfo(25, 2));
		// An empty file, skipped as one with no samples.
		new File(widget, "ThreadStats.txt").createNewFile();
		// Made in reverse order to show that the entry lists the screenshots sorted.
		new File(widget, "1_C1_Application__MainActivity_widget_2.png").createNewFile();
		new File(widget, "1_C1_Application__MainActivity_widget_1.png").createNewFile();
		// A folder with only an empty stats file has no metric and no screenshot, so it adds no
		// entry.
		new File(tmp.newFolder("2_C1_Application__MainActivity_widget_"), "GpuStats.txt").createNewFile();
		Files.writeString(new File(tmp.newFolder("NFTmobile"), "index.html").toPath(), "<html></html>");
		// A name the parser does not match, so the root adds no entry of its own.
		Files.writeString(new File(root, "App-Launchcpu.txt").toPath(), top(9, 9));

		// The uid 10001 matches the rows written to Netstats.txt.
		JSONArray entries = new IndividualMetricParser(APP, "10001").listFilesForFolder(root, "root");

		assertEquals(0, OpenFiles.under(root));
		assertEquals(1, entries.size());
		JSONObject entry = (JSONObject) entries.get(0);
		assertEquals(widget.getName(), entry.get("widget"));
		assertEquals(Arrays.asList(widget.getName() + "1.png", widget.getName() + "2.png"), entry.get("screenshots"));
		assertEquals(6L, ((JSONObject) entry.get("cpu")).get("2s"));
		assertEquals(13L, ((JSONObject) entry.get("averagethread")).get("averagethread"));
		assertEquals(2500L, ((JSONObject) entry.get("averagememory")).get("averagecpu"));
		assertEquals(300L, ((JSONObject) entry.get("averagenetwork")).get("averagerx"));
		JSONObject gpu = (JSONObject) entry.get("gpu");
		// The GPU total is compared as an int, unlike the Long values above.
		assertEquals(25, ((JSONObject) gpu.get("gfx")).get("totalframes"));
		assertEquals(15, ((JSONObject) ((JSONObject) gpu.get("gfxDuration")).get("2s")).get("framepersecond"));
	}
}
