/*
 * Checks that parseCputoJSON closes its file by counting the entries of /proc/self/fd before and
 * after the call, so it runs only on Linux.
 */
package com.melnodex.parsers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CpuParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsingLeavesNoFileOpen() throws Exception {
		File cpu = tmp.newFile("cpu.txt");
		// One top header line and one row for the package.
		Files.writeString(cpu.toPath(), "  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name\n"
				+ " 4242  0  12% S    27 1500000K  60000K  fg u0_a1    com.melnodex.sample\n");
		// Counts every descriptor of the process, so a file opened by another thread at the same
		// time would skew the count.
		int open = new File("/proc/self/fd").list().length;

		CpuParser.parseCputoJSON(cpu.getPath(), "com.melnodex.sample");

		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
