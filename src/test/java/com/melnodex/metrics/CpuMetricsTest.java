/*
 * Checks that a CpuMetrics sampler ends when it is interrupted. It also checks that a sampler
 * whose widget folder cannot be made stops by itself, without creating a file named "null".
 */
package com.melnodex.metrics;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CpuMetricsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The overall sampler reads tempfiles.json and a per-widget sampler reads timelyfiles.json;
	 * setStart(true) comes before the sampler runs.
	 */
	static CpuMetrics sampler(boolean overall, String rootFolder) throws Exception {
		try (FileWriter fw = new FileWriter(overall ? "tempfiles.json" : "timelyfiles.json")) {
			fw.write("{\"rootFolder\":\"" + rootFolder + "\",\"usecaseanme\":\"App-Launch\",\"widgetname\":\"Login\","
					+ "\"order\":1,\"currentpackage\":\".MainActivity\",\"packagename\":\"com.melnodex.sample\"}");
		}
		CpuMetrics cpu = new CpuMetrics(overall);
		cpu.setStart(true);
		return cpu;
	}

	@Test
	public void theSamplerEndsWhenInterrupted() throws Exception {
		GpuMetricsTest.assertEndsWhenInterrupted(sampler(true, tmp.getRoot().getPath()));
	}

	@Test
	public void aWidgetFolderThatCannotBeMadeStopsTheSampler() throws Exception {
		// The root folder "missing" does not exist.
		Thread sampler = new Thread(sampler(false, tmp.getRoot() + File.separator + "missing"));
		sampler.setDaemon(true);
		sampler.start();

		// Waits at most five seconds for the sampler to stop.
		sampler.join(5000);

		assertFalse(sampler.isAlive());
		assertFalse(new File("null").exists());
	}
}
