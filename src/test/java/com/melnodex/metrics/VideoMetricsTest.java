package com.melnodex.metrics;

import static org.junit.Assert.assertFalse;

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
		Thread recorder = new Thread(video);
		recorder.setDaemon(true);
		recorder.start();
		Thread.sleep(500);

		recorder.interrupt();
		recorder.join(5000);

		assertFalse(recorder.isAlive());
	}
}
