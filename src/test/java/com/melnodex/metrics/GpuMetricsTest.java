package com.melnodex.metrics;

import static org.junit.Assert.assertFalse;

import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GpuMetricsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theDumpThreadEndsWhenInterrupted() throws Exception {
		try (FileWriter fw = new FileWriter("tempfiles.json")) {
			fw.write("{\"rootFolder\":\"" + tmp.getRoot() + "\",\"usecaseanme\":\"App-Launch\",\"packagename\":\"com.melnodex.sample\"}");
		}
		Thread gpu = new Thread(new GpuMetrics(true));
		gpu.setDaemon(true);
		gpu.start();
		Thread.sleep(500);

		gpu.interrupt();
		gpu.join(5000);

		assertFalse(gpu.isAlive());
	}
}
