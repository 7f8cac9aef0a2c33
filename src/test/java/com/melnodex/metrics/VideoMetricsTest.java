/*
 * Checks that a VideoMetrics recorder started with setStart(true) ends when interrupted, with
 * rootFolder pointed at a temporary folder.
 */
package com.melnodex.metrics;

import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoMetricsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theRecorderEndsWhenInterrupted() throws Exception {
		try (FileWriter fw = new FileWriter("tempfiles.json")) {
			fw.write("{\"rootFolder\":\"" + tmp.getRoot() + "\"}");
		}
		VideoMetrics video = new VideoMetrics("t");
		video.setStart(true);

		GpuMetricsTest.assertEndsWhenInterrupted(video);
	}
}
