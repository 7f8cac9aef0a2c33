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

	static Thread sample(boolean overall, String rootFolder) throws Exception {
		try (FileWriter fw = new FileWriter(overall ? "tempfiles.json" : "timelyfiles.json")) {
			fw.write("{\"rootFolder\":\"" + rootFolder + "\",\"usecaseanme\":\"App-Launch\",\"widgetname\":\"Login\","
					+ "\"order\":1,\"currentpackage\":\".MainActivity\",\"packagename\":\"com.melnodex.sample\"}");
		}
		CpuMetrics cpu = new CpuMetrics(overall);
		cpu.setStart(true);
		Thread sampler = new Thread(cpu);
		sampler.setDaemon(true);
		sampler.start();
		return sampler;
	}

	@Test
	public void theSamplerEndsWhenInterrupted() throws Exception {
		Thread sampler = sample(true, tmp.getRoot().getPath());
		Thread.sleep(500);

		sampler.interrupt();
		sampler.join(5000);

		assertFalse(sampler.isAlive());
	}

	@Test
	public void aWidgetFolderThatCannotBeMadeStopsTheSampler() throws Exception {
		Thread sampler = sample(false, tmp.getRoot() + File.separator + "missing");

		sampler.join(5000);

		assertFalse(sampler.isAlive());
		assertFalse(new File("null").exists());
	}
}
