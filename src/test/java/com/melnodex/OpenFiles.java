package com.melnodex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/* How many of this process's open files are the given file or lie under the given folder */
public class OpenFiles {
	public static long under(File file) throws IOException {
		// The canonical path matches the resolved targets that /proc gives.
		Path path = file.getCanonicalFile().toPath();
		long open = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Path.startsWith compares whole name elements. A descriptor closed while looping
				// throws and is not counted.
				if (Files.readSymbolicLink(fd.toPath()).startsWith(path))
					open++;
			} catch (IOException closedMeanwhile) {
			}
		}
		return open;
	}
}
