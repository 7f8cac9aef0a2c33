/*
 * Checks that the GpuMetrics dump thread ends when it is interrupted; the helper is shared with
 * the CPU and video tests.
 */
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
		assertEndsWhenInterrupted(new GpuMetrics(true));
	}

	/* Runs the sampler on a thread of its own, interrupts it and checks that the thread ends */
	static void assertEndsWhenInterrupted(Runnable sampler) throws InterruptedException {
		Thread thread = new Thread(sampler);
		// Daemon, so a sampler that never ends does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		// The 500 ms give the sampler time to enter its loop before the interrupt.
		Thread.sleep(500);

		thread.interrupt();
		thread.join(5000);

		assertFalse(thread.isAlive());
	}
}
